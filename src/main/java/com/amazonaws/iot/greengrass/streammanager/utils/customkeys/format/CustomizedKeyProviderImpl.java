/*
 * Validates a key and then expands its expressions, using a validator and an evaluator that each
 * instance creates for itself.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

import lombok.NoArgsConstructor;
import lombok.NonNull;

@NoArgsConstructor
public class CustomizedKeyProviderImpl implements CustomizedKeyProvider {
    private CustomKeyEvaluator evaluator = new CustomKeyEvaluatorImpl();
    private CustomKeyValidator validator = new CustomKeyValidatorImpl();

    @Override
    public String getCompleteCustomizedKey(@NonNull String key, @NonNull ExpressionEvaluationInput expressionEvaluationInput)
            throws InvalidCustomKeyException {
        // Validation comes first, so a malformed key throws before any namespace evaluation runs.
        // Null arguments are rejected earlier by Lombok's @NonNull.
        validator.validate(key);

        return evaluator.evaluate(key, expressionEvaluationInput);
    }
}
