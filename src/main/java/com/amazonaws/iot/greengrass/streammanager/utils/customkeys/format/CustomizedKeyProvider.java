/*
 * Entry point that turns a custom key template into its final key for the given evaluation input.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

public interface CustomizedKeyProvider {
    String getCompleteCustomizedKey(String key, ExpressionEvaluationInput expressionEvaluationInput) throws InvalidCustomKeyException;
}
