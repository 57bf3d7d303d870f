/*
 * Holds one connected client's identifier and channel context, both fixed at construction, and its
 * protocol version, which is set later.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import io.netty.channel.ChannelHandlerContext;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A connected client: its identifier, its channel and the protocol version agreed on connect.
 */
@Getter
@RequiredArgsConstructor
public class ClientInfo {
    private final String clientIdentifier;
    private final ChannelHandlerContext channelHandlerContext;
    /**
     * Null until the client has connected.
     */
    @Setter
    private volatile String protocolVersion;
}
