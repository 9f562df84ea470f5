/*
 * Fetches the release list, keeps the releases newer than the running version from the newest
 * down, and can download one release's jar into the server's update folder. A download goes to a
 * .part file first. It is checked by reading plugin.yml inside the jar for name, version and
 * api-version, and only then moved to the final jar name, so a failed or wrong download never
 * replaces an existing file. checkAtStart joins these steps: it asks newer, installs the first
 * release the policy allows, and otherwise announces the newest one. Every network read is bounded
 * by timeouts and byte limits.
 */
package dev.ixnorio.backpacks.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Looks for newer versions in GitLab's releases and downloads the jar of the chosen one into
 * the update folder. Only jars on the same scheme, server and port as the listing are taken.
 */
public final class Updater {

    /** The plugin's releases in GitLab. */
    public static final URI GITLAB =
            URI.create("https://gitlab.com/api/v4/projects/00000000/releases");

    /** The name of the plugin, as its plugin.yml writes it. */
    private static final String PLUGIN_NAME = "BackPacksPlus";
    /** The file where the plugin is described inside the jar. */
    private static final String PLUGIN_FILE = "plugin.yml";
    /** How long to wait for connecting and for each read. */
    private static final int TIMEOUT_MILLIS = 10_000;
    /** The most that the list of releases may weigh. */
    private static final int MAX_LIST_BYTES = 4 * 1024 * 1024;
    /** The most that a jar may weigh. */
    private static final int MAX_JAR_BYTES = 32 * 1024 * 1024;
    /** The most of plugin.yml that is read. */
    private static final int MAX_PLUGIN_FILE_BYTES = 64 * 1024;
    /** Size of each download read. */
    private static final int BUFFER_BYTES = 8 * 1024;
    /** Suffix of the file the jar is downloaded into before it is verified. */
    private static final String PARTIAL_SUFFIX = ".part";

    /** Where to ask for the releases. */
    private final URI releases;
    /** The version of the plugin that is running. */
    private final String current;
    /** The Minecraft version of the server, or null when unknown. */
    private final String minecraft;
    /** The name that the new jar gets in the update folder. */
    private final String jarName;
    /** The server's update folder, or null when the server does not have one. */
    private final Path updateFolder;
    private final Logger logger;

    /**
     * Nothing is checked here: a null updateFolder only fails later in install, and a null
     * minecraft turns the api-version check off.
     */
    public Updater(URI releases, String current, String minecraft, String jarName,
                   Path updateFolder, Logger logger) {
        this.releases = releases;
        this.current = current;
        this.minecraft = minecraft;
        this.jarName = jarName;
        this.updateFolder = updateFolder;
        this.logger = logger;
    }

    /** The version of the plugin that is running. */
    public String current() {
        return current;
    }

    /** The releases with a newer version than the one running, from the most recent. */
    public List<Release> newer() throws IOException {
        String body;
        try (InputStream in = open(releases)) {
            // One byte more than the limit: that is what says that the limit was passed.
            byte[] data = in.readNBytes(MAX_LIST_BYTES + 1);
            if (data.length > MAX_LIST_BYTES)
                throw new IOException("GitLab did not answer with a list of releases");
            body = new String(data, StandardCharsets.UTF_8);
        }
        // Release.parse already drops unpublished and off-server releases; this keeps only
        // strictly newer ones and sorts in descending order by swapping a and b, so index 0 is the
        // newest.
        return Release.parse(body, releases).stream()
                .filter(release -> VersionNumber.isNewer(release.version(), current))
                .sorted((a, b) -> VersionNumber.ORDER.compare(b.version(), a.version()))
                .toList();
    }

    /** Brings the jar of that release into the update folder, from where the server takes it on restart. */
    public synchronized void install(Release release) throws IOException {
        // The method is synchronized, so two callers cannot write the same .part file at once;
        // without an update folder nothing is downloaded.
        if (updateFolder == null)
            throw new IOException("this server has no update folder: update-folder in bukkit.yml is empty");
        // jarName is used rather than the asset's name, so every version lands under the same file
        // and replaces the earlier download.
        Path jar = updateFolder.resolve(jarName);
        // Already downloaded in an earlier pass: nothing left to do.
        if (Files.isRegularFile(jar) && isJarOf(jar, release)) return;

        // resolve("/") cuts the download url back to its server root, so the log names the server
        // without the full path.
        logger.info("Downloading version " + release.version()
                + " from " + release.download().resolve("/") + " ...");
        Files.createDirectories(updateFolder);
        Path partial = updateFolder.resolve(jarName + PARTIAL_SUFFIX);
        try {
            download(release.download(), partial);
            verify(partial, release);
            // Only a verified jar takes the final name.
            Files.move(partial, jar, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the partial file is already gone, so this only removes what
            // is left by a failed download or verification.
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Looks at startup for the newest version that the policy allows and installs it, and
     * announces the newest version when that one was not installed. Whatever goes wrong costs
     * a warning only.
     */
    public void checkAtStart(AutoUpdate policy) {
        final List<Release> newer;
        try {
            newer = newer();
        } catch (IOException | RuntimeException e) {
            logger.warning("Cannot look for updates: " + e);
            return;
        }
        if (newer.isEmpty()) {
            logger.info("You are running the latest version.");
            return;
        }

        // newer is sorted newest first, so index 0 is the newest, and findFirst gives the newest
        // release that the policy allows.
        Release newest = newer.get(0);
        Release wanted = newer.stream().filter(release -> policy.allows(current, release.version()))
                .findFirst().orElse(null);
        if (wanted != null) {
            try {
                install(wanted);
                logger.info("Version " + wanted.version() + " was downloaded and is used from the next restart on.");
            } catch (IOException | RuntimeException e) {
                logger.warning("Cannot update to version " + wanted.version() + ": " + e);
                // A failed install clears wanted, so the newest version is still announced below.
                wanted = null;
            }
        }
        // Example: running 4.0.0 with PATCH and releases 4.1.0 and 4.0.2, 4.0.2 is installed and
        // 4.1.0 is announced; with MINOR, 4.1.0 is both wanted and newest, so nothing more is
        // logged.
        if (!newest.equals(wanted))
            logger.info("Version " + newest.version() + " is available: " + newest.page()
                    + " - /backpack update downloads it.");
    }

    /** Copies what the address sends into that file, never more than MAX_JAR_BYTES. */
    private void download(URI address, Path file) throws IOException {
        try (InputStream in = open(address);
             OutputStream out = Files.newOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_BYTES];
            long copied = 0;
            // The count is checked before each write, so the file never holds more than
            // MAX_JAR_BYTES; an oversized stream stops at the first buffer that passes the limit.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                copied += read;
                if (copied > MAX_JAR_BYTES)
                    throw new IOException(address + " is too big to be the plugin");
                out.write(buffer, 0, read);
            }
        }
    }

    /** Opens a connection to that address with timeouts, failing on any HTTP status but 200. */
    private InputStream open(URI address) throws IOException {
        URLConnection connection = address.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", "BackPacksPlus/" + current);
        // Only HTTP connections get the status check. getResponseCode sends the request, so the
        // timeouts set above already apply to it.
        if (connection instanceof HttpURLConnection http && http.getResponseCode() != 200)
            throw new IOException(address + " answered with status " + http.getResponseCode());
        return connection.getInputStream();
    }

    /** Whether that jar is in fact that release and fits this server. */
    private boolean isJarOf(Path jar, Release release) {
        try {
            verify(jar, release);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Demands that that jar is that release and that it runs on this server's Minecraft version. */
    private void verify(Path jar, Release release) throws IOException {
        String plugin;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(PLUGIN_FILE);
            if (entry == null)
                throw new IOException(release.download() + " is not a plugin");
            try (InputStream in = zip.getInputStream(entry)) {
                // Only the first MAX_PLUGIN_FILE_BYTES are read, so keys that come after the limit
                // read as missing and fail the name and version check.
                plugin = new String(in.readNBytes(MAX_PLUGIN_FILE_BYTES), StandardCharsets.UTF_8);
            }
        }
        if (!PLUGIN_NAME.equals(entry(plugin, "name"))
                || !release.version().equals(entry(plugin, "version")))
            throw new IOException(release.download() + " is not " + PLUGIN_NAME + ' ' + release.version());
        // A jar whose api-version is newer than the server's Minecraft version is refused.
        String needed = entry(plugin, "api-version");
        // A missing or non-version api-version skips this check. Example: api-version 1.21 on a
        // 1.20.4 server is refused, because part 1 is 21 against 20.
        if (minecraft != null && VersionNumber.isVersion(needed)
                && VersionNumber.isNewer(needed, minecraft))
            throw new IOException("version " + release.version() + " needs Minecraft " + needed
                    + " or newer, and this server is " + minecraft);
    }

    /** The value of one top-level plugin.yml key, or "" when it is missing. */
    private static String entry(String plugin, String key) {
        // The key must start a line, and the value stops at a quote, whitespace or '#', so name:
        // 'X' gives X and indented keys never match.
        Matcher found = Pattern.compile("(?m)^" + Pattern.quote(key) + ":[ \\t]*['\"]?([^'\"\\s#]+)").matcher(plugin);
        return found.find() ? found.group(1) : "";
    }
}
