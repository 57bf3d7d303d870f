/*
 * Checks a custom key in two steps using Parser. First, every complete !{namespace:value}
 * expression must have a value that its namespace's verifier accepts. Second, no partial
 * expression may appear in the key.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces.NamespaceFactory;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.ParseResult;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.Parser;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CustomKeyValidatorImpl implements CustomKeyValidator {

    @Override
    public void validate(String str) throws InvalidCustomKeyException {
        if (Parser.containsCompleteExpressions(str)) {
            List<ParseResult> parseResults = Parser.getExpressions(str);

            boolean isValid = true;
            // Stops at the first value that is rejected. The exception message does not say which
            // expression failed.
            for (ParseResult result: parseResults) {
                if (!NamespaceFactory.getNamespaceVerifier(result.expression().namespace())
                                     .isValidValue(result.expression().value())) {
                    isValid = false;
                    break;
                }
            }

            if (!isValid) {
                throw new InvalidCustomKeyException("Invalid conversion character used in the value of the expression");
            }
        }

        // Runs whether or not complete expressions were found, so a key is rejected whenever
        // Parser reports a partial expression.
        if (Parser.containsPartialExpressions(str)) {
            throw new InvalidCustomKeyException("Invalid expression usage: " + str + ". Must be of the form !{<namespace>:<value>}");
        }
    }
}
