/*
 * A three-part numeric version, parsed strictly from text and ordered part by part. Lombok derives
 * equality and hashing from the three ints, which agrees with compareTo. The nested comparator
 * reverses the natural order for newest-first sorting.
 */
package com.amazonaws.iot.greengrass.streammanager.version;

import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A version of the form major.minor.patch, each part a non-negative decimal number. Versions
 * order by major, then minor, then patch.
 */
@Getter
@EqualsAndHashCode
public final class Version implements Comparable<Version> {
    /**
     * Used with matches, so the whole text must fit: "1.1", "1.1.0-beta" and " 1.1.0" fail, while
     * "01.002.3" passes and prints as 1.2.3.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private final int major;
    private final int minor;
    private final int patch;

    /**
     * The parts are not checked here, so a negative part can be built directly, though parse never
     * yields one.
     */
    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Parses a version such as "1.1.0".
     *
     * @param version the text to parse, may be null
     * @return the version, or empty when the text is not three dot-separated numbers
     */
    public static Optional<Version> parse(String version) {
        if (version == null) {
            return Optional.empty();
        }
        final Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        try {
            // \d+ allows any number of digits, so "99999999999.0.0" matches the pattern but
            // overflows parseInt and ends in the catch below.
            return Optional.of(new Version(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))));
        } catch (NumberFormatException e) {
            // A part too large for an int
            return Optional.empty();
        }
    }

    @Override
    public int compareTo(Version other) {
        // Example: 1.10.0 is greater than 1.9.5, since the minor parts compare as numbers, 10 > 9,
        // not as text.
        return Comparator.comparingInt(Version::getMajor)
                .thenComparingInt(Version::getMinor)
                .thenComparingInt(Version::getPatch)
                .compare(this, other);
    }

    /**
     * The canonical form, major.minor.patch without leading zeros.
     */
    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

    /**
     * Orders versions from the greatest to the least.
     */
    public static class LatestVersionSortingComparator implements Comparator<Version> {
        @Override
        public int compare(Version a, Version b) {
            // Swapping the arguments reverses the natural order: sorting [1.0.0, 1.1.0] gives
            // [1.1.0, 1.0.0].
            return b.compareTo(a);
        }
    }
}
