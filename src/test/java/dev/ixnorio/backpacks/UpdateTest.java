/*
 * Tests the update command and the check at start against a local HTTP server that serves a JSON
 * release listing and the jars it links. serve builds the listing and registers a handler that
 * looks each request path up in the shared served map, so a test can swap the listing or add jars
 * while the server runs. It then points the backpacksplus.releases system property at the listing,
 * which must happen before start() for the plug-in to use it. update() runs the command and waits
 * for a closing reply, updated() gives the path a download should be written to, and restore stops
 * the HTTP server and puts the property back.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** J22: /backpack update and the check at start, against a release listing served on this machine. */
class UpdateTest extends PluginTest {

    /**
     * Null until serve runs; restore stops it with no delay.
     */
    private HttpServer http;
    /**
     * Maps request paths to response bodies; concurrent because the handler reads it on the HTTP
     * server's thread while the test thread writes to it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Read when the test object is made, before serve overwrites the property, so restore can put
     * back the earlier value.
     */
    private final String property = System.getProperty("backpacksplus.releases");

    @AfterEach
    void restore() {
        if (http != null) http.stop(0);
        // Clears the property when none was set before, so one test's listing URL does not reach
        // the next test.
        if (property == null) System.clearProperty("backpacksplus.releases");
        else System.setProperty("backpacksplus.releases", property);
    }

    /** A jar holding only a plugin.yml. */
    static byte[] jar(String pluginYml) throws IOException {
        // Closing the ZipOutputStream in the try block writes the zip's directory, so the bytes
        // are read only after it closes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(pluginYml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Version and api-version are quoted so YAML reads them as text; an unquoted 1.10 would load
     * as the number 1.1.
     */
    static byte[] plugin(String version) throws IOException {
        return jar("name: BackPacksPlus\nversion: '" + version + "'\napi-version: '1.21'\n");
    }

    /**
     * Serves the listing with those versions (each with its jar), plus releases that must be passed over:
     * an upcoming one, a pre-release tag and one whose jar is on another port.
     */
    void serve(Map<String, byte[]> jars) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back to build the base URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // The three fixed releases are an upcoming 9.0.0, a 8.0.0-beta tag and a 7.0.0 whose jar
        // URL points at port 9; each is above every version the tests offer, yet the tests expect
        // none of them to be picked.
        List<String> releases = new ArrayList<>(List.of(
                release("9.0.0", base, "\"upcoming_release\":true,"), release("8.0.0-beta", base, ""),
                release("7.0.0", "http://127.0.0.1:9", "")));
        jars.forEach((version, jar) -> {
            releases.add(release(version, base, ""));
            served.put("/BackPacksPlus-" + version + ".jar", jar);
        });
        // The listing is a JSON array of every release, and each jar path matches the asset URL
        // that release() writes for its version.
        served.put("/releases", ("[" + String.join(",", releases) + "]").getBytes(StandardCharsets.UTF_8));
        http.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with a length of -1, meaning no body; known paths get 200 with
            // the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Set only after the server has started, so the URL already answers when the plug-in reads
        // it.
        System.setProperty("backpacksplus.releases", base + "/releases");
    }

    /**
     * Builds one release object: tag_name is v plus the version, extra is inserted as written and
     * must end in a comma, the self link base/r/<version> is what announcements print, and one
     * asset named BackPacksPlus-<version>.jar points under base.
     */
    static String release(String version, String base, String extra) {
        return "{\"tag_name\":\"v" + version + "\"," + extra + "\"_links\":{\"self\":\"" + base + "/r/" + version
                + "\"},\"assets\":{\"links\":[{\"name\":\"BackPacksPlus-" + version + ".jar\",\"url\":\"" + base
                + "/BackPacksPlus-" + version + ".jar\"}]}}";
    }

    /** Where the update lands: the update folder, under the file name the plug-in was loaded from. */
    Path updated() throws Exception {
        // The code source of BackPacksPlus is the jar or class folder it was loaded from; only its
        // file name is reused under plugins/update.
        File own = new File(BackPacksPlus.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return folder.resolve("plugins/update").resolve(own.getName());
    }

    /** Runs /backpack update and waits for its last reply. */
    String update() {
        console("backpack update");
        List<String> told = server.console().messages();
        // The download runs after the command returns, so this waits up to 10 seconds for a
        // success, failure or nothing-newer reply. The result joins every console message since
        // start, not only this command's.
        server.await(() -> told.stream().anyMatch(m -> m.matches(".*(ready|Could not update|newest version).*")), 10_000);
        return String.join("\n", told);
    }

    /**
     * Offered 1.0.1 and 1.1.0, the command takes the higher one, and the update folder then holds
     * exactly that one file. Check-For-Update: false keeps the start-up check from downloading
     * anything first.
     */
    @Test
    void updateCommandDownloadsTheNewestRelease() throws Exception {
        serve(Map.of("1.0.1", plugin("1.0.1"), "1.1.0", plugin("1.1.0")));
        write("config.yml", "Config-Version: 4\nCheck-For-Update: false\n");
        start();
        String told = update();
        assertTrue(told.contains("Downloading version §e1.1.0"), told);
        assertTrue(told.contains("Version §e1.1.0 §ais ready"), told);
        assertArrayEquals(served.get("/BackPacksPlus-1.1.0.jar"), Files.readAllBytes(updated()));
        assertEquals(1, updated().getParent().toFile().list().length);
    }

    @Test
    void updateCommandWithNothingNewerSaysLatest() throws Exception {
        // With 1.0.0 the newest acceptable release, nothing is downloaded and the update folder is
        // not even created.
        serve(Map.of("1.0.0", plugin("1.0.0")));
        write("config.yml", "Config-Version: 4\nCheck-For-Update: false\n");
        start();
        assertTrue(update().contains("You have the newest version, §e1.0.0"));
        assertFalse(Files.exists(updated().getParent()));
    }

    /** Wrong jars: another plug-in, another version, a newer Minecraft, not a zip; a missing jar. */
    @Test
    void wrongJarsFailAndLeaveNothing() throws Exception {
        // 1.0.1 names another plug-in, 1.0.2 carries version 1.0.3, 1.0.3 wants api-version 1.22,
        // and 1.0.4 is not a zip; 1.0.5 gets no jar, so its download answers 404.
        Map<String, byte[]> jars = Map.of(
                "1.0.1", jar("name: Other\nversion: 1.0.1\n"),
                "1.0.2", plugin("1.0.3"),
                "1.0.3", jar("name: BackPacksPlus\nversion: 1.0.3\napi-version: '1.22'\n"),
                "1.0.4", new byte[] {1, 2, 3});
        // why[i] is the reason expected in the log for version 1.0.(i+1).
        String[] why = {"is not BackPacksPlus 1.0.1", "is not BackPacksPlus 1.0.2", "needs Minecraft 1.22",
                "ZipException", "status 404"};
        // Starts with only the three fixed releases; the loop then replaces the listing each
        // round.
        serve(Map.of());
        write("config.yml", "Config-Version: 4\nCheck-For-Update: false\n");
        start();
        for (int i = 0; i < why.length; i++) {
            String version = "1.0." + (i + 1);
            // Each round lists a single release; jars served in earlier rounds stay in the map but
            // are no longer linked.
            served.put("/releases", ("[" + release(version, "http://127.0.0.1:" + http.getAddress().getPort(), "")
                    + "]").getBytes(StandardCharsets.UTF_8));
            if (jars.containsKey(version)) served.put("/BackPacksPlus-" + version + ".jar", jars.get(version));
            // Clearing the console's messages stops update() from matching the previous round's
            // "Could not update".
            server.console().messages().clear();
            assertTrue(update().contains("Could not update"), version);
            String reason = why[i];
            assertTrue(server.log().stream().anyMatch(l -> l.contains("Cannot update") && l.contains(reason)), reason);
            // list() returns null when the folder is missing; either way no file may be left
            // behind.
            String[] left = updated().getParent().toFile().list();
            assertTrue(left == null || left.length == 0, version);
        }
    }

    /** Check-For-Update at start: what each Auto-Update takes; the newest is announced when not taken. */
    @ParameterizedTest
    @CsvSource({"none,", "patch,1.0.1", "minor,1.1.0", "major,"})
    void checkAtStartFollowsAutoUpdate(String policy, String taken) throws Exception {
        // Rows pair a policy with the version it should download, an empty second column giving
        // null: patch takes 1.0.1, minor takes 1.1.0, none takes nothing, and major is rejected
        // with a warning and takes nothing. 2.0.0 is announced with its self link in every case.
        serve(Map.of("1.0.1", plugin("1.0.1"), "1.1.0", plugin("1.1.0"), "2.0.0", plugin("2.0.0")));
        write("config.yml", "Config-Version: 4\nAuto-Update: " + policy + "\n");
        start();
        assertEquals(policy.equals("major"), logged("Auto-Update in config.yml must be none, patch or minor."));
        String news = "Version 2.0.0 is available: http://127.0.0.1:" + http.getAddress().getPort() + "/r/2.0.0";
        // The check runs in the background, so the checks that follow wait up to 10 seconds for
        // the announcement first.
        server.await(() -> logged(news), 10_000);
        if (taken == null) {
            assertFalse(Files.exists(updated().getParent()));
        } else {
            assertTrue(logged("Version " + taken + " was downloaded and is used from the next restart on."));
            assertArrayEquals(served.get("/BackPacksPlus-" + taken + ".jar"), Files.readAllBytes(updated()));
        }
    }
}
