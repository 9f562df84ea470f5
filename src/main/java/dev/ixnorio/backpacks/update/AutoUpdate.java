/*
 * Turns the configured auto-update text into a policy, and decides for a candidate version whether
 * that policy lets the plugin move to it from the running version.
 */
package dev.ixnorio.backpacks.update;

import java.util.Locale;

/** How much the plugin upgrades by itself at startup. Only newer versions are ever taken. */
public enum AutoUpdate {
    /** Never updates on its own; a newer version is only announced. */
    NONE,
    /** Takes the patch versions: 4.0.0 goes on to 4.0.3, but not to 4.1.0. */
    PATCH,
    /** Takes any minor version of the same major: 4.0.0 goes on to 4.2.0, but not to 5.0.0. */
    MINOR;

    /** The policy written in the configuration, or null when the text is not a policy. */
    public static AutoUpdate of(String configured) {
        // "false" counts as turning updates off.
        if ("false".equals(configured)) return NONE;
        // Matching trims and upper-cases with the root locale, so " minor " gives MINOR; unknown
        // text and null both end at null.
        if (configured != null)
            for (AutoUpdate policy : values())
                if (policy.name().equals(configured.trim().toUpperCase(Locale.ROOT))) return policy;
        return null;
    }

    /** Whether this policy may go to another version, coming from the one that is running. */
    public boolean allows(String current, String candidate) {
        // Example: running 4.0.0, PATCH accepts 4.0.3 (same parts 0 and 1) but refuses 4.1.0,
        // MINOR accepts 4.1.0, and both refuse 5.0.0 and any version that is not newer.
        return this != NONE
                && VersionNumber.isNewer(candidate, current)
                && VersionNumber.part(candidate, 0) == VersionNumber.part(current, 0)
                && (this == MINOR || VersionNumber.part(candidate, 1) == VersionNumber.part(current, 1));
    }
}
