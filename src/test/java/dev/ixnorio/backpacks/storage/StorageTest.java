package dev.ixnorio.backpacks.storage;

import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.BackPacksPlus;
import dev.ixnorio.backpacks.PluginTest;
import dev.ixnorio.backpacks.library.Library;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import com.sun.net.httpserver.HttpServer;
import dev.ixnorio.backpacks.library.LibraryLoader;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.LongSupplier;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import standin.StandInPlayer;

/** J16: the four storages, the lock between servers, unsaved contents. */
class StorageTest extends PluginTest {

    /**
     * A single static server serves the whole class. startMongo binds it to port 0, so the OS
     * picks a free port, which configure and other read back through getLocalAddress.
     */
    static MongoServer mongo = new MongoServer(new MemoryBackend());
    /**
     * A random 8-character suffix gives each test instance its own table or collection, so runs on
     * a shared database do not see each other's rows.
     */
    final String table = "bp_" + UUID.randomUUID().toString().substring(0, 8);
    StandInPlayer steve;

    @BeforeAll
    static void startMongo() {
        mongo.bind("127.0.0.1", 0);
    }

    @AfterAll
    static void stopMongo() {
        mongo.shutdownNow();
    }

    /** Storage.Type {@code type} on this machine's databases, its drivers put in libraries/ first. */
    void configure(String type, String... replace) throws Exception {
        // Each replace is a plain text match, so it only takes effect when config.yml holds that
        // exact text. The Port match keeps its two leading spaces to hit the indented key. The
        // user becomes root for mysql, postgres for postgresql, and stays '' otherwise.
        String text = new String(BackPacksPlus.class.getResourceAsStream("/config.yml").readAllBytes())
                .replace("Type: sqlite", "Type: " + type).replace("Host: localhost", "Host: 127.0.0.1")
                .replace("  Port: 0", "  Port: " + (type.equals("mongodb") ? mongo.getLocalAddress().getPort() : 0))
                .replace("Database: minecraft", "Database: test").replace("Table: backpacks", "Table: " + table)
                .replace("Username: ''", "Username: " + (type.equals("mysql") ? "root" : type.equals("postgresql") ? "postgres" : "''"));
        // Extra replacements come in (from, to) pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < replace.length; i += 2) text = text.replace(replace[i], replace[i + 1]);
        write("config.yml", text);
        // This block is skipped when libraries is a regular file, which
        // refusesSettingsThatCannotWork sets up to leave the driver missing; createDirectories
        // would also fail on such a file. Only the postgresql and mongodb jars are copied.
        if ((type.equals("postgresql") || type.equals("mongodb")) && !Files.isRegularFile(data("libraries"))) {
            Files.createDirectories(data("libraries"));
            for (Library library : Library.listed(type)) {
                Path file = data("libraries/" + library.fileName());
                // Jars already present are kept, so a repeated configure copies nothing.
                if (!Files.exists(file)) Files.copy(jar(library), file);
            }
        }
    }

    /** The library's jar as Maven resolved it for the tests. */
    static Path jar(Library library) {
        // Picks the class path entry that ends in the separator plus the jar's file name;
        // orElseThrow fails the test if Maven did not put it there.
        return Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.endsWith(File.separator + library.fileName())).map(Path::of).findFirst().orElseThrow();
    }

    /** Another server's storage on the same database. */
    BackPackStorage other(String type) throws Exception {
        // Each case uses the same host, database, user, port and table that configure writes, so
        // it opens the plugin's own data. PostgreSQL gets the test class loader, where its driver
        // is already on the class path.
        BackPackStorage storage = switch (type) {
            case "sqlite" -> SqlStorage.sqlite(data("backpacks.db"), table, "EnderChest");
            case "mysql" -> SqlStorage.mysql("127.0.0.1", 0, "test", "root", "", table, "EnderChest");
            case "postgresql" -> SqlStorage.postgresql("127.0.0.1", 0, "test", "postgres", "", table, "EnderChest",
                    getClass().getClassLoader());
            default -> MongoStorage.mongodb("127.0.0.1", mongo.getLocalAddress().getPort(), "test", "", "", table, "EnderChest");
        };
        // init runs before the storage is returned; callers close it through try-with-resources.
        storage.init();
        return storage;
    }

    /**
     * Retries for up to 10,000 ms. A checked exception from the condition becomes an
     * AssertionError, so it fails the test instead of being swallowed.
     */
    void await(Callable<Boolean> done) {
        server.await(() -> {
            try {
                return done.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10_000);
    }

    /** Steve opens the backpack in his hand; the open inventory, or null when refused. */
    Inventory open() {
        // The message count is taken before the command, so a new chat message, such as a refusal,
        // ends the wait even though no inventory opens. CRAFTING is the type Bukkit reports while
        // a player has nothing else open.
        int told = steve.messages().size();
        server.dispatch(steve, "backpack open");
        server.await(() -> steve.getOpenInventory().getType() != InventoryType.CRAFTING || steve.messages().size() > told, 10_000);
        return steve.getOpenInventory().getType() == InventoryType.CRAFTING ? null : steve.getOpenInventory().getTopInventory();
    }

    @ParameterizedTest
    @CsvSource({"sqlite, SQLite", "mysql, MySQL", "postgresql, PostgreSQL", "mongodb, MongoDB"})
    void keepsContentsAcrossRestart(String type, String name) throws Exception {
        configure(type);
        start();
        // name is the second CSV column, for example "MySQL"; type is passed as the failure
        // message.
        assertTrue(logged("storing contents in " + name + "."), type);
        steve = server.join("Steve");
        console("backpack give Small Steve");
        open().setItem(0, new ItemStack(Material.STONE, 7));
        steve.closeInventory();
        // The backpack item is cloned before the restart, because a fresh Steve joins afterwards
        // and the item must be put back in his hand to reach the same stored backpack.
        ItemStack bag = steve.getInventory().getItemInMainHand().clone();
        stop();
        start();
        steve = server.join("Steve");
        steve.getInventory().setItemInMainHand(bag);
        assertEquals(new ItemStack(Material.STONE, 7), open().getItem(0));
        // A second storage that bypasses the plugin finds the backpack by the lower-case holder
        // name "steve".
        try (BackPackStorage storage = other(type)) {
            assertEquals("Small", storage.listByHolder("steve").getFirst().type());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql", "postgresql", "mongodb"})
    void oneServerAtATimeHoldsABackpack(String type) throws Exception {
        configure(type);
        start();
        steve = server.join("Steve");
        console("backpack give Small Steve");
        open();
        steve.closeInventory();
        try (BackPackStorage other = other(type)) {
            UUID[] id = new UUID[1];
            // Retries until the other storage lists Steve's backpack and wins its lock. id[0] lets
            // the lambda hand the id out, and the lock can fail at first while the plugin still
            // holds it after the close.
            await(() -> !other.listByHolder("Steve").isEmpty() && other.lock(id[0] = other.listByHolder("Steve").getFirst().id(), "Small"));
            // While the other storage holds the lock, opening is refused with a chat message.
            assertNull(open());
            assertTrue(steve.messages().getLast().contains("This backpack is already open."));
            other.unlock(id[0]);
            assertNotNull(open());
            // After Steve reopens the backpack, the plugin holds the lock, so the other storage
            // cannot take it.
            assertFalse(other.lock(id[0], "Small"));
            steve.closeInventory();
            // With the clock set back 181,000 ms, the lock the other storage writes looks 181
            // seconds old, one second past the three-minute limit.
            LongSupplier before = () -> System.currentTimeMillis() - 181_000;
            // Only SqlStorage and MongoStorage come out of other, so the cast in the else branch
            // always matches.
            if (other instanceof SqlStorage sql) sql.clock = before;
            else ((MongoStorage) other).clock = before;
            // The other storage takes the lock with the old timestamp; the plugin must then still
            // open the backpack, treating that lock as stale.
            await(() -> other.lock(id[0], "Small"));
            assertNotNull(open(), "a lock not refreshed for three minutes is stale");
        }
    }

    /** Steve fills his backpack and closes it while the database refuses to save contents; the file that keeps them. */
    Path failSave() throws Exception {
        start();
        steve = server.join("Steve");
        console("backpack give Small Steve");
        open().setItem(0, new ItemStack(Material.STONE, 7));
        // failSave runs without configure, so the bundled SQLite settings and table name apply.
        // RAISE(ABORT) makes every later update of the contents column fail, and that update is
        // what closing the backpack triggers.
        sql("CREATE TRIGGER down BEFORE UPDATE OF contents ON backpacks BEGIN SELECT RAISE(ABORT, 'down'); END");
        steve.closeInventory();
        await(() -> logged("Its contents are kept in"));
        // Files.list holds the directory open, so the stream is closed. The first .bin file is
        // returned, and the test fails if there is none.
        try (Stream<Path> files = Files.list(data("unsaved"))) {
            return files.filter(file -> file.toString().endsWith(".bin")).findFirst().orElseThrow();
        }
    }

    void sql(String statement) throws Exception {
        // Opens the plugin's SQLite file directly through JDBC, beside the plugin's own
        // connection.
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + data("backpacks.db"))) {
            sqlite.createStatement().execute(statement);
        }
    }

    @Test
    void savesAFailedSaveAfterARestart() throws Exception {
        Path kept = failSave();
        ItemStack bag = steve.getInventory().getItemInMainHand().clone();
        stop();
        // The kept file must outlive the shutdown while the trigger still blocks saves.
        assertTrue(Files.exists(kept));
        sql("DROP TRIGGER down");
        start();
        // With the trigger gone, startup must save the kept contents and then delete their file.
        await(() -> logged("is saved after all.") && !Files.exists(kept));
        steve = server.join("Steve");
        steve.getInventory().setItemInMainHand(bag);
        assertEquals(new ItemStack(Material.STONE, 7), open().getItem(0));
    }

    @Test
    void savesAFailedSaveBeforeTheBackpackOpensAgain() throws Exception {
        Path kept = failSave();
        sql("DROP TRIGGER down");
        // Without a restart, opening the backpack must first save the kept contents, so they show
        // up and their file is gone.
        assertEquals(new ItemStack(Material.STONE, 7), open().getItem(0));
        assertFalse(Files.exists(kept));
    }

    @Test
    void refusesSettingsThatCannotWork() throws Exception {
        // An empty regular file named libraries keeps configure from copying drivers. Only the
        // first case sees it, since the loop deletes the file after each case.
        write("libraries", "");
        // Each row holds the storage type, the text to replace, its replacement, and the log text
        // that must appear.
        String[][] cases = {
            {"postgresql", "", "", "download these files yourself and put them in " + data("libraries") + ": "
                    + "https://repo1.maven.org/maven2/org/postgresql/postgresql/42.7.4/postgresql-42.7.4.jar, "
                    + "https://repo1.maven.org/maven2/org/checkerframework/checker-qual/3.42.0/checker-qual-3.42.0.jar."},
            {"mysql", "Password: ''", "Password: wrong", "Could not open the MySQL backpack storage"},
            {"postgresql", "Port: 0", "Port: 1", "Could not open the PostgreSQL backpack storage"},
            {"mysql", "Table: " + table, "Table: bad-name!", "Table name 'bad-name!' may only"},
            {"mongodb", "Table: " + table, "Table: bad-name!", "Collection name 'bad-name!' may only"},
        };
        for (String[] refused : cases) {
            configure(refused[0], refused[1], refused[2]);
            start();
            // Each refused setting must be logged and must leave the plugin disabled.
            assertTrue(logged(refused[3]) && !plugin.isEnabled(), refused[3]);
            stop();
            if (Files.isRegularFile(data("libraries"))) Files.delete(data("libraries"));
        }
    }

    @Test
    void fetchesADriverAgainUnlessItsHashMatches() throws Exception {
        Library driver = Library.listed("postgresql").getFirst();
        // A one-element array lets the handler lambda serve whatever is assigned to served[0]
        // later.
        byte[][] served = {Files.readAllBytes(jar(driver))};
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers the driver's path with status 200 and the exact length of the bytes
        // currently served.
        http.createContext("/maven2/" + driver.path(), exchange -> {
            exchange.sendResponseHeaders(200, served[0].length);
            try (var body = exchange.getResponseBody()) {
                body.write(served[0]);
            }
        });
        http.start();
        try {
            Path file = folder.resolve(driver.fileName());
            // The loader downloads from the local HTTP server in place of the Maven repository.
            LibraryLoader loader = new LibraryLoader(folder, URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/maven2/"),
                    Logger.getAnonymousLogger());
            // A file with the driver's name but the wrong bytes must be downloaded again; fetch
            // returns its path.
            Files.writeString(file, "not the driver");
            assertEquals(List.of(file), loader.fetch(List.of(driver)));
            assertArrayEquals(served[0], Files.readAllBytes(file));
            Files.writeString(file, "not the driver");
            // Now the served bytes do not match the expected file either, so fetch must throw and
            // leave no .part file behind.
            served[0] = "not the driver either".getBytes();
            assertTrue(assertThrows(IOException.class, () -> loader.fetch(List.of(driver))).getMessage()
                    .contains("is not the file the plugin was built with"));
            assertFalse(Files.exists(folder.resolve(driver.fileName() + ".part")));
        } finally {
            http.stop(0);
        }
    }
}
