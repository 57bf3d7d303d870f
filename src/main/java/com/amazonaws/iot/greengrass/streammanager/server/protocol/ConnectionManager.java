/*
 * Maps each client identifier to a ClientInfo built from its channel context. registerClient fills
 * the map, deRegisterClient empties it and getClientInfo looks entries up.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the clients whose channels are open, by client identifier. Channels of several event loop
 * threads register and leave at the same time, so the map is concurrent.
 */
public class ConnectionManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Map<String, ClientInfo> clients = new ConcurrentHashMap<>();

    /**
     * Registers a client whose channel has just opened.
     *
     * @param clientIdentifier identifier given to the client
     * @param ctx              the client's channel
     */
    public void registerClient(final String clientIdentifier, final ChannelHandlerContext ctx) {
        // An identifier that is already present is overwritten, so the earlier ClientInfo can no
        // longer be reached through this map.
        clients.put(clientIdentifier, new ClientInfo(clientIdentifier, ctx));
        LOGGER.debug("Registered client {}", clientIdentifier);
    }

    /**
     * Forgets a client; nothing happens if it is not registered.
     *
     * @param clientIdentifier identifier of the client
     */
    public void deRegisterClient(final String clientIdentifier) {
        // remove returns the old value, so the debug line is logged only when an entry was really
        // there; ConcurrentHashMap rejects null keys, so a null identifier throws
        // NullPointerException.
        if (clients.remove(clientIdentifier) != null) {
            LOGGER.debug("Deregistered client {}", clientIdentifier);
        }
    }

    /**
     * Gets a registered client.
     *
     * @param clientIdentifier identifier of the client
     * @return the client, or null if it is not registered
     */
    public ClientInfo getClientInfo(final String clientIdentifier) {
        // Callers must check for null before using the result, because an unknown identifier
        // yields no ClientInfo.
        return clients.get(clientIdentifier);
    }
}
