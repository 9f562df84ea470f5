package dev.ixnorio.backpacks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Runs the plug-in on the in-process stand-in server, in a fresh server folder per test. */
public abstract class PluginTest {

    @TempDir
    protected Path folder;

    protected StandInServer server;

    /** The plug-in, on Paper; on Spigot its classes are loaded apart and it can't be cast. */
    protected BackPacksPlus plugin;

    /** Starts a Paper server with the plug-in enabled. */
    protected StandInServer start() throws IOException {
        return start(true);
    }

    protected StandInServer start(boolean paper) throws IOException {
        return start(paper, new String[0]);
    }

    /** Starts with other plug-ins of the class path (WorldGuard, PlaceholderAPI) loaded before it. */
    protected StandInServer start(boolean paper, String... otherPlugins) throws IOException {
        server = StandInServer.start(folder, paper);
        for (String other : otherPlugins) server.loadFromClassPath(other);
        Object loaded = server.loadFromClassPath("BackPacksPlus");
        plugin = loaded instanceof BackPacksPlus backPacks ? backPacks : null;
        server.enablePlugins();
        return server;
    }

    /** Stops the server, as a restart does before the next start. */
    @AfterEach
    protected void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The file at {@code path} in the plug-in's folder. */
    protected Path data(String path) {
        return folder.resolve("plugins/BackPacksPlus").resolve(path);
    }

    /** Writes a file of the plug-in's folder before the server starts. */
    protected void write(String path, String text) throws IOException {
        Files.createDirectories(data(path).getParent());
        Files.writeString(data(path), text);
    }

    /** Runs a console command and returns what the console was told by it. */
    protected List<String> console(String command) {
        int before = server.console().messages().size();
        server.dispatch(server.console(), command);
        List<String> told = server.console().messages();
        return List.copyOf(told.subList(before, told.size()));
    }

    /** Text without its § colour codes. */
    protected static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** Waits until the player's open view has this title. */
    protected void shows(StandInPlayer player, String title) {
        server.await(() -> player.getOpenInventory().getTitle().equals(title), 5000);
    }

    /** Whether a line of the server log holds {@code text}. */
    protected boolean logged(String text) {
        return server.log().stream().anyMatch(line -> line.contains(text));
    }
}
