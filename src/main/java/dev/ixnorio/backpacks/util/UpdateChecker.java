/*
 * Asks SpigotMC's legacy update endpoint for the resource's latest version string and logs whether
 * it is newer than the running one. The network request runs inside a task handed to the supplied
 * consumer, so the caller decides the thread. isVersion screens the answer before isNewer compares
 * it part by part, and any I/O or runtime failure becomes a warning instead of propagating.
 */
package dev.ixnorio.backpacks.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.logging.Logger;

/** Looks for a newer version on SpigotMC and says so in the console. */
public final class UpdateChecker {

    /** The resource id in the SpigotMC page URL. */
    private static final int RESOURCE_ID = 82612;

    private static final String API = "https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID;
    private static final String DOWNLOAD = "https://www.spigotmc.org/resources/" + RESOURCE_ID + "/";

    private static final int TIMEOUT_MILLIS = 5_000;

    /** Longest answer accepted as a version. */
    private static final int MAX_ANSWER_BYTES = 32;

    private UpdateChecker() {}

    /** Runs the check through {@code async} and logs the result. */
    public static void check(Consumer<Runnable> async, Logger logger, String currentVersion) {
        Runnable task = () -> {
            try {
                URLConnection connection = URI.create(API).toURL().openConnection();
                // Connecting and reading are each capped at five seconds, so a stalled server
                // cannot hold the task indefinitely.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                String latest;
                try (InputStream in = connection.getInputStream()) {
                    // Reading one byte past the limit lets isVersion reject oversized answers
                    // instead of accepting a truncated prefix.
                    byte[] raw = in.readNBytes(MAX_ANSWER_BYTES + 1);
                    latest = new String(raw, StandardCharsets.UTF_8).trim();
                }
                if (!isVersion(latest)) {
                    logger.warning("Cannot look for updates: SpigotMC did not answer with a version.");
                } else if (isNewer(latest, currentVersion)) {
                    logger.info("Version " + latest + " is available: " + DOWNLOAD);
                } else {
                    logger.info("You are running the latest version.");
                }
            } catch (IOException | RuntimeException e) {
                logger.warning("Cannot look for updates: " + e.getMessage());
            }
        };
        async.accept(task);
    }

    /** Whether the answer is short and looks like a version number. */
    static boolean isVersion(String answer) {
        return answer.length() <= MAX_ANSWER_BYTES
                && answer.matches("\\d{1,9}(\\.\\d{1,9})*([-+.]?[A-Za-z][\\w.+-]*)?");
    }

    /** Whether {@code candidate} is a later version than {@code current}, part by numeric part. */
    static boolean isNewer(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(part(a, i), part(b, i));
            // The first differing part decides; missing parts count as zero, so 1.10 beats 1.9,
            // but 1.2 and 1.2.0 are equal and give false.
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    /** The leading number of one part ("4-SNAPSHOT" is 4), or zero when there is none. */
    private static int part(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Everything from the first non-digit on is removed.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
