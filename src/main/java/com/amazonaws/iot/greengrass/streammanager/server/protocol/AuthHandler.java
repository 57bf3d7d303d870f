/*
 * Decides at construction whether authentication applies and, if so, builds the host auth client
 * once. authenticate then either returns, or throws AuthException when the client cannot be
 * checked or is refused. A missing auth library does not stop startup; it only makes every later
 * authenticate fail.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.exceptions.AuthException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides whether a connecting client may use the server. When client authentication is off,
 * every client is accepted; otherwise the client's auth token is checked with the host's auth
 * service.
 */
public class AuthHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    private final boolean clientAuthRequired;
    /**
     * Null when authentication is off, or when the host's auth client classes are not available.
     */
    private final GreengrassAuthClientWrapper authClientWrapper;

    /**
     * Constructor.
     *
     * @param authConfig tells whether clients must authenticate
     */
    public AuthHandler(final Config.AuthConfig authConfig) {
        this.clientAuthRequired = authConfig.isClientAuthRequired();
        // The wrapper is built only when authentication is required, so a server with
        // authentication off never tries to create the auth client.
        this.authClientWrapper = clientAuthRequired ? createAuthClientWrapper() : null;
    }

    private static GreengrassAuthClientWrapper createAuthClientWrapper() {
        try {
            return new GreengrassAuthClientWrapper();
        } catch (NoClassDefFoundError e) {
            LOGGER.error("Auth client is not available; clients cannot be authenticated", e);
            return null;
        }
    }

    /**
     * Authenticates a client by its token.
     *
     * @param authToken the token the client sent with its connect request
     * @throws AuthException if authentication is required and the client is not authorized
     */
    public void authenticate(final String authToken) throws AuthException {
        if (!clientAuthRequired) {
            return;
        }
        // When authentication is required but no client is available, every connect is refused
        // rather than let through.
        if (authClientWrapper == null) {
            throw new AuthException("Unable to authenticate the client: the auth client is not available");
        }
        if (!authClientWrapper.authenticate(authToken)) {
            throw new AuthException("Client is not authorized");
        }
    }
}
