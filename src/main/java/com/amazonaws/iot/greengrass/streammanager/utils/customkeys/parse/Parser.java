/*
 * Finds !{namespace:value} expressions with one regular expression, matched left to right without
 * overlap. getExpressions lists the matches with their positions, and containsPartialExpressions
 * compares every "!{" in the key with the starts of those matches to find any that open no
 * complete expression.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the expressions of the form !{namespace:value} in a key. The namespace and the value are
 * non-empty and hold none of "{", "}" and ":". Any other text of the key is taken literally; only
 * an "!{" that does not open a complete expression makes the key malformed.
 */
public final class Parser {
    private static final String OPENING = "!{";
    /**
     * Example: in "a/!{timestamp:year}/!{x}" the match runs from 2 to 19, and "!{x}" is not
     * matched since it has no colon.
     */
    private static final Pattern EXPRESSION_PATTERN = Pattern.compile("!\\{([^{}:]+):([^{}:]+)}");

    private Parser() {
    }

    /**
     * @param str the key
     * @return the complete expressions of the key, in the order they appear; empty if none
     */
    public static List<ParseResult> getExpressions(String str) {
        final List<ParseResult> results = new ArrayList<>();
        final Matcher matcher = EXPRESSION_PATTERN.matcher(str);
        while (matcher.find()) {
            results.add(new ParseResult(matcher.start(), matcher.end(),
                    new Expression(matcher.group(1), matcher.group(2))));
        }
        return results;
    }

    /**
     * @param str the key
     * @return true if the key holds at least one complete expression
     */
    public static boolean containsCompleteExpressions(String str) {
        return EXPRESSION_PATTERN.matcher(str).find();
    }

    /**
     * @param str the key
     * @return true if the key holds an "!{" that does not open a complete expression, such as an
     *     unterminated "!{timestamp:year" or an "!{year}" without a namespace
     */
    public static boolean containsPartialExpressions(String str) {
        final List<Integer> completeStarts = new ArrayList<>();
        for (ParseResult result : getExpressions(str)) {
            completeStarts.add(result.start());
        }
        // Every "!{" counts, even one inside other text: "!{!{timestamp:year}" has openings at 0
        // and 2, the only match starts at 2, so 0 is partial and the result is true.
        for (int i = str.indexOf(OPENING); i >= 0; i = str.indexOf(OPENING, i + 1)) {
            // contains takes an Object, so i is autoboxed and compared by value with the stored
            // starts.
            if (!completeStarts.contains(i)) {
                return true;
            }
        }
        return false;
    }
}
