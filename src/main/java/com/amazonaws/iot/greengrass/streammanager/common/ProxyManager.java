/*
 * Copies the HTTPS_PROXY, HTTP_PROXY and NO_PROXY environment variables into the JVM's standard
 * proxy system properties. setProxyIfEnabled checks each variable, and any that is unset leaves
 * its properties untouched. setSystemProperties parses each proxy URL into host, port and
 * credential properties under the "https" or "http" prefix. NO_PROXY is rewritten into Java's
 * pipe-delimited list.
 */
package com.amazonaws.iot.greengrass.streammanager.common;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class sets the http proxy configuration based on the environment variables found. It currently accepts the
 * following environment variables:
 * <ul>
 *     <li> HTTPS_PROXY </li>
 *     <li> HTTP_PROXY </li>
 *     <li> NO_PROXY </li>
 * </ul>
 */
public final class ProxyManager {
    public static final String HTTP_PREFIX = "http";
    public static final String HTTPS_PREFIX = "https";
    public static final String PROXY_HOST = ".proxyHost";
    public static final String PROXY_PORT = ".proxyPort";
    public static final String PROXY_USER = ".proxyUser";
    public static final String PROXY_PASSWORD = ".proxyPassword";
    public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
    public static final String HTTPS_PROXY_ENV = "HTTPS_PROXY";
    public static final String HTTP_PROXY_ENV = "HTTP_PROXY";
    public static final String NO_PROXY_ENV = "NO_PROXY";
    private static final Logger LOGGER = LogManager.getLogger();

    private ProxyManager() {

    }

    public static void setProxyIfEnabled() {
        String httpsProxyEnvVar = System.getenv(HTTPS_PROXY_ENV);
        if (httpsProxyEnvVar != null) {
            LOGGER.debug("Setting https proxy to {}", redactUserInfo(httpsProxyEnvVar));
            // Property names are built by concatenation, so "https" plus ".proxyHost" gives
            // "https.proxyHost".
            setSystemProperties(HTTPS_PREFIX, httpsProxyEnvVar);
        }

        String httpProxyEnvVar = System.getenv(HTTP_PROXY_ENV);
        if (httpProxyEnvVar != null) {
            LOGGER.debug("Setting http proxy to {}", redactUserInfo(httpProxyEnvVar));
            setSystemProperties(HTTP_PREFIX, httpProxyEnvVar);
        }

        String noProxy = System.getenv(NO_PROXY_ENV);
        if (noProxy != null) {
            // Java format delimits the domains with pipes
            String replacedNoProxy = noProxy.replace(",", "|");
            // For example, "a.com,b.com" becomes "a.com|b.com".
            LOGGER.debug("Setting http.nonProxyHost to {}", replacedNoProxy);
            System.setProperty(HTTP_NON_PROXY_HOSTS, replacedNoProxy);
        }
    }

    // Hides proxy credentials so they do not end up in the logs
    private static String redactUserInfo(final String proxyUrl) {
        return proxyUrl.replaceAll("//[^/@]*@", "//***@");
    }

    private static void setSystemProperties(final String protocol, final String envVar) {
        try {
            // A value with no recognised scheme throws MalformedURLException and is only logged,
            // so no property is set for that protocol.
            URL url = new URL(envVar);
            System.setProperty(protocol + PROXY_HOST, url.getHost());
            if (url.getPort() > 0) {
                System.setProperty(protocol + PROXY_PORT, String.valueOf(url.getPort()));
            }
            if (url.getUserInfo() != null) {
                String[] userAndPassword = url.getUserInfo().split(":");
                // Credentials are set only when the split yields exactly two parts; "user",
                // "user:" (trailing empty string dropped) or a password containing ":" set neither
                // user nor password.
                if (userAndPassword.length == 2) {
                    System.setProperty(protocol + PROXY_USER, userAndPassword[0]);
                    System.setProperty(protocol + PROXY_PASSWORD, userAndPassword[1]);
                }
            }
        } catch (MalformedURLException e) {
            LOGGER.error("Could not parse proxy env variable, skip setting proxy config", e);
        }
    }
}
