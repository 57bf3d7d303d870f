/*
 * Expands !{timestamp:...} expressions in key templates against one fixed instant and checks which
 * templates CustomizedKeyProviderImpl rejects with InvalidCustomKeyException.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class CustomizedKeyProviderImplTest {
    // 2021-03-31T23:30:00Z: the month differs from the one of most zones east of UTC.
    private static final ExpressionEvaluationInput INPUT = ExpressionEvaluationInput.builder()
            .instant(Instant.parse("2021-03-31T23:30:00Z")).build();

    private final CustomizedKeyProvider provider = new CustomizedKeyProviderImpl();

    @Test
    void timestampExpressionsResolveInUtcAndLiteralTextStays() throws InvalidCustomKeyException {
        // The month comes out as 03, two digits, from UTC.
        assertEquals("2021/03/x", provider.getCompleteCustomizedKey("!{timestamp:year}/!{timestamp:month}/x", INPUT));
        // Braces, colons and a ! not followed by { are copied as they stand.
        assertEquals("a{b}:c!/2021", provider.getCompleteCustomizedKey("a{b}:c!/!{timestamp:year}", INPUT));
        assertEquals("plain/key", provider.getCompleteCustomizedKey("plain/key", INPUT));
    }

    @Test
    void malformedExpressionsAndUnknownNamesAreRefused() {
        // Refused: an unclosed expression, even after a good one, a name without namespace, a
        // nested opener, an unknown timestamp unit and an unknown namespace.
        for (String key : new String[] {
                "!{timestamp:year", "!{timestamp:year}/!{timestamp:month", "!{year}/x", "!{!{timestamp:year}",
                "!{timestamp:week}/x", "!{time:year}/x"}) {
            // The key is the failure message, so a failure shows which template was wrongly
            // accepted.
            assertThrows(InvalidCustomKeyException.class, () -> provider.getCompleteCustomizedKey(key, INPUT), key);
        }
    }
}
