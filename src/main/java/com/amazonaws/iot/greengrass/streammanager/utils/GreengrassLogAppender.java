/*
 * Bridges Log4j events to the host logger: each event is formatted by the appender's layout and
 * passed on with its Log4j level mapped to a host level.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import com.amazonaws.greengrass.common.GreengrassLogger;
import com.amazonaws.greengrass.common.LogLevel;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Log4j appender that writes each event, formatted by the layout, through the host logger.
 */
public class GreengrassLogAppender extends AbstractAppender {
    private final GreengrassLogger ggLogger;

    /**
     * @param name     name of the appender
     * @param ggLogger the host logger to write through
     * @param layout   formats each event
     */
    public GreengrassLogAppender(String name, GreengrassLogger ggLogger, Layout<? extends Serializable> layout) {
        // With a null filter every event that reaches the appender is forwarded; ignoreExceptions
        // true makes Log4j handle a failing append itself rather than throw into the logging call.
        super(name, null, layout, true, Property.EMPTY_ARRAY);
        this.ggLogger = ggLogger;
    }

    @Override
    public void append(LogEvent event) {
        // toSerializable gives the layout's output, a String for a pattern layout, and toString
        // turns any result into the text the host logger takes.
        ggLogger.log(toLogLevel(event.getLevel()), getLayout().toSerializable(event).toString());
    }

    private static LogLevel toLogLevel(Level level) {
        // A level between two of the host levels maps to the less severe of them.
        if (level.isMoreSpecificThan(Level.FATAL)) {
            return LogLevel.FATAL;
        } else if (level.isMoreSpecificThan(Level.ERROR)) {
            return LogLevel.ERROR;
        } else if (level.isMoreSpecificThan(Level.WARN)) {
            return LogLevel.WARN;
        } else if (level.isMoreSpecificThan(Level.INFO)) {
            return LogLevel.INFO;
        } else if (level.isMoreSpecificThan(Level.DEBUG)) {
            return LogLevel.DEBUG;
        }
        // Reached by TRACE and by any level less severe than DEBUG, ALL included.
        return LogLevel.TRACE;
    }
}
