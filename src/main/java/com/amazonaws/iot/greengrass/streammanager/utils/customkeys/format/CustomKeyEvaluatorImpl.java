/*
 * Expands a custom key by replacing each !{namespace:value} expression that Parser finds with the
 * text from that namespace's NamespaceEvaluator. evaluate hands off to a private method. That
 * method walks the parsed expressions in list order and edits one StringBuilder in place. Because
 * the offsets come from the unedited string, it also tracks how far earlier replacements have
 * shifted later positions.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces.NamespaceEvaluator;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces.NamespaceFactory;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.ParseResult;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.Parser;
import com.google.common.base.Strings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class CustomKeyEvaluatorImpl implements CustomKeyEvaluator {

    @Override
    public String evaluate(String str, @NonNull ExpressionEvaluationInput expressionEvaluationInput)
            throws InvalidCustomKeyException {
        return substituteExpressionWithValue(str, expressionEvaluationInput);
    }

    private String substituteExpressionWithValue(String str, ExpressionEvaluationInput expressionEvaluationInput)
            throws InvalidCustomKeyException {
        // Null or empty keys are returned unchanged before any parsing happens.
        if (Strings.isNullOrEmpty(str)) {
            return str;
        }

        StringBuilder constructedResultant = new StringBuilder(str);

        // delta is the total length change from all replacements so far. The start and end
        // positions from Parser refer to the original str, so each one is shifted by delta. This
        // only lines up when the expressions arrive left to right.
        int delta = 0;
        List<ParseResult> expressions = Parser.getExpressions(str);
        for (ParseResult p: expressions) {
            String oldValue = constructedResultant.toString();

            int start = p.start() + delta;
            int end = p.end() + delta;

            NamespaceEvaluator namespaceEvaluator = NamespaceFactory.getNamespaceEvaluator(p.expression().namespace());
            constructedResultant.replace(
                    start,
                    end,
                    namespaceEvaluator.evaluateValue(expressionEvaluationInput, p.expression().value()));

            // Example: replacing the 17-character "!{timestamp:year}" with "1984" adds -13 to
            // delta, moving later expressions 13 characters left.
            delta += constructedResultant.length() - oldValue.length();
        }

        return constructedResultant.toString();
    }
}
