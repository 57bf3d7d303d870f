package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.ExpressionEvaluationInput;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

/**
 * Turns the value of an expression of one namespace into the text that replaces the expression.
 */
public interface NamespaceEvaluator {
    /**
     * @param input the data the evaluation may use
     * @param value the value part of the expression
     * @return the text that replaces the whole expression
     * @throws InvalidCustomKeyException if the namespace does not know the value
     */
    String evaluateValue(ExpressionEvaluationInput input, String value) throws InvalidCustomKeyException;
}
