/*
 * Holds the server's fixed protocol and connect version constants, and decides whether a client's
 * protocol version can be served: the same major as the server's and not newer.
 */
package com.amazonaws.iot.greengrass.streammanager.version;

import java.util.List;

/**
 * The protocol versions this server speaks with its clients.
 */
public final class Versions {
    /**
     * The newest protocol version the server speaks.
     */
    private static final Version PROTOCOL_VERSION = new Version(1, 1, 0);

    /**
     * List.of is immutable, so callers cannot change the list the getter returns; the oldest
     * version comes first.
     */
    private static final List<String> SUPPORTED_PROTOCOL_VERSIONS =
            List.of(new Version(1, 0, 0).toString(), PROTOCOL_VERSION.toString());

    /**
     * Only connect version 1 is known.
     */
    private static final int MAX_CONNECT_VERSION_SUPPORTED = 1;

    private Versions() {
    }

    /**
     * @return the protocol versions reported to clients, "1.0.0" and "1.1.0"
     */
    public static List<String> getSupportedProtocolVersionStrings() {
        return SUPPORTED_PROTOCOL_VERSIONS;
    }

    /**
     * A client's protocol version is compatible when it has the server's major version (1) and is
     * not newer than the server's protocol version (1.1.0): 1.0.0 up to 1.1.0 are accepted, 1.2.0
     * and 2.0.0 are not.
     *
     * @param version the client's protocol version
     * @return true if the server can talk to the client in this version
     */
    public static boolean isClientProtocolVersionCompatible(Version version) {
        // Example: 0.9.0 fails the major check although it is older; 1.0.5 has major 1 and
        // compares below 1.1.0, so it passes.
        return version.getMajor() == PROTOCOL_VERSION.getMajor() && version.compareTo(PROTOCOL_VERSION) <= 0;
    }

    /**
     * @return the greatest connect version (the byte a client sends first) the server supports
     */
    public static int getMaxConnectVersionSupported() {
        return MAX_CONNECT_VERSION_SUPPORTED;
    }
}
