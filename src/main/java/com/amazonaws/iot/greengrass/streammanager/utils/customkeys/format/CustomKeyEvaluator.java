package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

/**
 * Evaluation only substitutes expressions; syntax and value checks belong to CustomKeyValidator.
 */
interface CustomKeyEvaluator {
    /**
     * Replaces expressions that match the format !{namespace:abc} with
     * corresponding values for that namespace.
     * <p></p>
     * Examples
     * <p></p>
     * key = home/!{timestamp:year}/!{timestamp:month}
     * output = home/1984/01
     *
     * @param str the key to evaluate
     * @param expressionEvaluationInput A POJO holding data the evaluator needs
     *
     * @return The updated key
     */
    String evaluate(String str, ExpressionEvaluationInput expressionEvaluationInput) throws InvalidCustomKeyException;
}
