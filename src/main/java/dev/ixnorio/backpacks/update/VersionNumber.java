/*
 * Checks and orders version strings by their dotted numbers, taking each part's leading digits as
 * its value and ignoring anything after them.
 */
package dev.ixnorio.backpacks.update;

import java.util.Comparator;

/**
 * Versions compared number by number: "1.20.10" is newer than "1.20.4".
 */
public final class VersionNumber {

    /** The order of two versions, part by part, with missing parts counting as 0. */
    public static final Comparator<String> ORDER = (a, b) -> {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Parts compare as numbers, so 10 beats 4; a missing part counts as 0, so 1.20 equals
            // 1.20.0, and a suffix does not count, so 1.0-beta equals 1.0.
            int diff = Integer.compare(part(a, i), part(b, i));
            if (diff != 0) return diff;
        }
        return 0;
    };

    /** The longest text that is taken as a version. */
    private static final int MAX_LENGTH = 32;

    private VersionNumber() {
    }

    /** Whether that is a version: numbers of one to nine digits separated by points, with an optional suffix. */
    public static boolean isVersion(String text) {
        // The length check runs first, so the regex never sees more than MAX_LENGTH characters.
        return text.length() <= MAX_LENGTH
                && text.matches("\\d{1,9}(\\.\\d{1,9})*([-+.]?[A-Za-z][\\w.+-]*)?");
    }

    /** Whether that is the version of a release: numbers separated by points and nothing else. */
    public static boolean isRelease(String text) {
        return text.length() <= MAX_LENGTH && text.matches("\\d{1,9}(\\.\\d{1,9})*");
    }

    /** Whether the candidate has a newer number than the current version. */
    public static boolean isNewer(String candidate, String current) {
        return ORDER.compare(candidate, current) > 0;
    }

    /** The leading number of that part of the version, or 0 when there is none. */
    public static int part(String version, int i) {
        String[] parts = version.split("\\.");
        if (i >= parts.length) return 0;
        // Everything from the first non-digit on is dropped: "20-rc1" gives 20, and "rc1" gives
        // "", which counts as 0.
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
