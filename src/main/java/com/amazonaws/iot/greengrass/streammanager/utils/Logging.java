package com.amazonaws.iot.greengrass.streammanager.utils;

import com.amazonaws.greengrass.common.GreengrassLogger;
import com.amazonaws.greengrass.common.LogLevel;

import java.io.Serializable;

import lombok.Getter;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Setup is required for GreengrassLogger. If it cannot be set up,
 * logging falls back to a console appender.
 */
public final class Logging {
    @Getter
    private static GreengrassLogger ggLogger;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Console fallback layout, with timestamp and highlighted level.
     */
    private static final String DEFAULT_LOG_PATTERN = "%d{yyyy MMM dd HH:mm:ss,SSS} " +
            "%highlight{[%p]} (%t) %c: %m%n";
    private static final Layout<? extends Serializable> DEFAULT_LOG_LAYOUT = PatternLayout.newBuilder()
            .withPattern(DEFAULT_LOG_PATTERN).build();
    /**
     * The message is JSON-encoded so each log line stays one well-formed record for the Greengrass
     * logger.
     */
    static final Layout<? extends Serializable> GG_LOG_LAYOUT = PatternLayout.newBuilder()
            .withPattern(" (%t) %c: %enc{%m}{JSON}%n").build();

    private Logging() {
    }

    /**
     * Initialize an appender attached to the root log level.
     */
    public static void setupGreengrassLogger() {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        LoggerConfig config = ctx.getConfiguration().getRootLogger();
        // If there is a config file, use the log level set in the config file instead of the environment
        if (ctx.getConfigLocation() == null) {
            config.setLevel(getLogLevel());
        }

        // Remove the default console appenders
        config.getAppenders().keySet().stream()
                .filter(k -> k.contains("DefaultConsole"))
                .forEach(config::removeAppender);

        try {
            // Construction may fail when Greengrass logging is unavailable; the catch below then
            // keeps logging working.
            ggLogger = new GreengrassLogger();

            // Create an appender that writes logs through the Greengrass logger
            GreengrassLogAppender appender = new GreengrassLogAppender("StreamManager", ggLogger,
                    GG_LOG_LAYOUT);
            appender.start();
            config.addAppender(appender, getLogLevel(), null);
        } catch (Exception e) {
            // A console appender is added only if removing the defaults left none, so logs are
            // never silently dropped.
            if (config.getAppenders().isEmpty()) {
                // There has to be at least 1 appender attached to this logger
                final ConsoleAppender consoleAppender = ConsoleAppender.createDefaultAppenderForLayout(
                        DEFAULT_LOG_LAYOUT);
                consoleAppender.start();
                config.addAppender(consoleAppender, getLogLevel(), null);
            }
            // Logged after the fallback is attached so this warning has somewhere to go.
            LOGGER.warn("Unable to initialize Greengrass logger.", e);
        }
        // Loggers fetched before this setup (e.g. StreamManagerService's) take the new level only now.
        ctx.updateLoggers();
    }

    private static Level getLogLevel() {
        String levelName = System.getenv("LOG_LEVEL");
        // An unset LOG_LEVEL enables every level.
        if (levelName == null) {
            return Level.ALL;
        }
        // valueOf throws IllegalArgumentException for a name that is not a LogLevel constant, and
        // is case-sensitive.
        switch (LogLevel.valueOf(levelName)) {
            case TRACE:
                return Level.TRACE;
            case DEBUG:
                return Level.DEBUG;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            case FATAL:
                return Level.FATAL;
            default:
                return Level.ALL;
        }
    }
}
