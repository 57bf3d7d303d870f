/*
 * An immutable namespace/value pair with fluent accessors and value equality from Lombok.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse;

import lombok.Value;
import lombok.experimental.Accessors;

/**
 * The parts of one !{namespace:value} expression.
 */
@Value
@Accessors(fluent = true)
public class Expression {
    String namespace;
    String value;
}
