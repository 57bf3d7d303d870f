// Stand-in for the host runtime's logging library (com.amazonaws.greengrass.common): its log levels.
package com.amazonaws.greengrass.common;

/**
 * Levels of the host logger.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
