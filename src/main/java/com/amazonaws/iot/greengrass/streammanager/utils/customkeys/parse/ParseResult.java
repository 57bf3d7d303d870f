/*
 * An immutable record of one match; start and end serve directly as substring bounds of the key.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse;

import lombok.Value;
import lombok.experimental.Accessors;

/**
 * One expression found in a key, with where it stands in that key.
 */
@Value
@Accessors(fluent = true)
public class ParseResult {
    /**
     * Index of the opening "!".
     */
    int start;
    /**
     * Index just past the closing "}".
     */
    int end;
    Expression expression;
}
