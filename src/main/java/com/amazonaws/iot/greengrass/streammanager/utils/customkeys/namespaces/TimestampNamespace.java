/*
 * Formats one part of the input's instant in UTC. The same formatter map serves the check and the
 * evaluation, so a value that isValidValue accepts never makes evaluateValue throw.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.ExpressionEvaluationInput;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The "timestamp" namespace: a part of the input's instant in UTC. Values are "year" (four digits,
 * 1984) and "month" (two digits, 01 to 12).
 */
class TimestampNamespace implements NamespaceEvaluator, NamespaceVerifier {
    static final String NAME = "timestamp";

    /**
     * Map.of is immutable and DateTimeFormatter is immutable, so one instance can be shared by all
     * threads. Both use UTC, so an instant still in the previous month in a zone west of UTC
     * already reports the new month here.
     */
    private static final Map<String, DateTimeFormatter> FORMATTERS = Map.of(
            "year", DateTimeFormatter.ofPattern("uuuu").withZone(ZoneOffset.UTC),
            "month", DateTimeFormatter.ofPattern("MM").withZone(ZoneOffset.UTC));

    @Override
    public boolean isValidValue(String value) {
        return FORMATTERS.containsKey(value);
    }

    @Override
    public String evaluateValue(ExpressionEvaluationInput input, String value) throws InvalidCustomKeyException {
        final DateTimeFormatter formatter = FORMATTERS.get(value);
        // Keys match exactly and are lowercase: "Year" finds no formatter and throws.
        if (formatter == null) {
            throw new InvalidCustomKeyException("Unknown value of the timestamp namespace: " + value);
        }
        return formatter.format(input.instant());
    }
}
