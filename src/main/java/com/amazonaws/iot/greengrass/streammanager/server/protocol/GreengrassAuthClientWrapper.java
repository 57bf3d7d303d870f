package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.authsdk.AuthClient;
import com.amazonaws.greengrass.authsdk.AuthException;
import com.amazonaws.greengrass.authsdk.DefaultAuthClient;
import com.amazonaws.greengrass.authsdk.IsProcessAuthorizedRequest;
import com.amazonaws.greengrass.authsdk.IsProcessAuthorizedResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A wrapper class for authentication around {@link DefaultAuthClient}.
 */
public class GreengrassAuthClientWrapper {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String AUTH_HOST = "localhost";
    private static final int AUTH_PORT = 8000;

    private final AuthClient authClient;

    /**
     * Constructor for {@link GreengrassAuthClientWrapper}.
     *
     * @throws NoClassDefFoundError if the auth client classes are not available
     */
    public GreengrassAuthClientWrapper() throws NoClassDefFoundError {
        // The default client reaches the auth service over a fixed host and port; nothing here
        // makes them configurable.
        authClient = new DefaultAuthClient(AUTH_HOST, AUTH_PORT);
    }

    /**
     * Package private constructor for {@link GreengrassAuthClientWrapper} taking an existing auth client.
     */
    GreengrassAuthClientWrapper(AuthClient authClient) {
        // Lets tests or callers supply their own AuthClient in place of the default network
        // client.
        this.authClient = authClient;
    }

    /**
     * Authenticate the client.
     *
     * @param authToken token to be used for authentication
     * @return true if client is authenticated, else false
     */
    public boolean authenticate(String authToken) {
        try {
            IsProcessAuthorizedResponse response = authClient.isProcessAuthorized(
                    new IsProcessAuthorizedRequest(authToken)
            );
            return response.isAuthorized();
        } catch (AuthException e) {
            LOGGER.error("Unable to authenticate the client.", e);
            return false;
        }
    }
}
