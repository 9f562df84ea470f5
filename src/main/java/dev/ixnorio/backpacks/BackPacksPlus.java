/*
 * Wires the backpack plugin together over the server's lifecycle. onLoad adds the WorldGuard
 * region flags early. onEnable then checks that config.yml parses, migrates it, copies a default
 * backpacks.yml, detects the platform and builds and opens the storage. Only after that does it
 * build the shared text, messages, items, registry, recipes and sessions objects, which the
 * listeners, the command and the statistics all reference. A failure before those objects exist
 * disables the plugin, so onDisable null-checks every field. reload and loadSettings apply both
 * YAML files again to the objects already built, without rebuilding them.
 */
package dev.ixnorio.backpacks;

import dev.ixnorio.backpacks.admin.BackPackBrowser;
import dev.ixnorio.backpacks.admin.SavedBackPacks;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRecipes;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.InventoryCodec;
import dev.ixnorio.backpacks.command.BackPackCommand;
import dev.ixnorio.backpacks.config.ConfigMigrator;
import dev.ixnorio.backpacks.hook.PlaceholderHook;
import dev.ixnorio.backpacks.hook.WorldGuardHook;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.library.LibraryLoader;
import dev.ixnorio.backpacks.listener.CraftListener;
import dev.ixnorio.backpacks.listener.DeathListener;
import dev.ixnorio.backpacks.listener.EquipListener;
import dev.ixnorio.backpacks.listener.LossListener;
import dev.ixnorio.backpacks.listener.ProtectListener;
import dev.ixnorio.backpacks.listener.SessionListener;
import dev.ixnorio.backpacks.listener.UseListener;
import dev.ixnorio.backpacks.menu.MenuListener;
import dev.ixnorio.backpacks.menu.RecipeMenu;
import dev.ixnorio.backpacks.metrics.Statistics;
import dev.ixnorio.backpacks.metrics.Usage;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.platform.Platforms;
import dev.ixnorio.backpacks.session.SessionManager;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.storage.Drivers;
import dev.ixnorio.backpacks.storage.SqlStorage;
import dev.ixnorio.backpacks.storage.StorageException;
import dev.ixnorio.backpacks.update.AutoUpdate;
import dev.ixnorio.backpacks.update.Updater;
import dev.ixnorio.backpacks.util.Text;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin itself, where everything is wired together.
 */
public final class BackPacksPlus extends JavaPlugin {

    /** The file of the settings. */
    private static final String CONFIG_FILE = "config.yml";

    /** The file of the backpacks. */
    private static final String BACKPACKS_FILE = "backpacks.yml";

    /** Folder that holds the libraries of the remote storages. */
    private static final String LIBRARIES_FOLDER = "libraries";

    /** Smallest size allowed for the Ender Chest. */
    static final int ENDER_CHEST_MIN_SIZE = 27;

    /** Ender Chest size used when the config has none or an invalid one. */
    private static final int ENDER_CHEST_SIZE = 54;

    /** The server this plugin runs on. */
    private Platform platform;

    /** The plugin messages. */
    private Messages messages;

    /** Colors texts from the config. */
    private Text text;

    /** Builds the backpack items and the buttons. */
    private BackPackItems items;

    /** The backpacks defined in the config. */
    private BackPackRegistry registry;

    /** The crafting recipes of the backpacks. */
    private BackPackRecipes recipes;

    /** Where the contents of the backpacks are saved. */
    private BackPackStorage storage;

    /** The drivers of the remote storages. */
    private Drivers drivers;

    /** The open backpacks. */
    private SessionManager sessions;

    /** The GUI with the recipe of a backpack. */
    private RecipeMenu recipeMenu;

    /** If the platform can hand blocked pickups to a backpack, for {@code AutoPickup}. */
    private boolean autoPickupSupported;

    /** The WorldGuard region flags, when WorldGuard is present. */
    private WorldGuardHook.Checks regionChecks;

    /** The placeholders of this plugin. */
    private PlaceholderHook placeholders;

    /** The usage statistics. */
    private Statistics statistics;

    /**
     * Runs before onEnable, so regionChecks is set before hookPlugins and usage read it. It stays
     * null when WorldGuard is absent or registration throws, and that null later means no region
     * checks and no WorldGuard entry in the statistics.
     */
    @Override
    public void onLoad() {
        if (getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            return;
        }

        try {
            regionChecks = WorldGuardHook.register(getLogger());

            // The returned checks are kept even when incomplete; the warning only tells the admin
            // that at least one flag could not be added.
            if (!regionChecks.complete()) {
                getLogger().warning(
                    "Regions can't set the WorldGuard flag backpack-use or backpack-auto-pickup. " +
                        "Either another plugin uses that name for something else, or this plugin " +
                        "was loaded after the server started: WorldGuard only takes new flags while " +
                        "it starts, so restart the server."
                );
            }
        } catch (final RuntimeException | LinkageError ex) {
            // LinkageError is caught as well as RuntimeException, so a WorldGuard whose classes
            // don't match this hook only costs the flags and the plugin still loads.
            getLogger().log(Level.WARNING, "Could not add region flags to this version of WorldGuard", ex);
        }
    }

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists, so the read below
        // normally finds a file.
        saveDefaultConfig();

        try {
            // The result is thrown away: this read only proves config.yml parses, so a broken file
            // disables the plugin instead of letting it run silently on defaults.
            read(CONFIG_FILE);
        } catch (final IOException | InvalidConfigurationException ex) {
            getLogger().log(Level.SEVERE, "Could not read " + CONFIG_FILE + ", disabling.", ex);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Runs after the parse check and before any setting is read from getConfig.
        ConfigMigrator.migrate(this);

        // The bundled backpacks.yml is copied only when the file is absent, so an edited file is
        // never overwritten.
        if (!new File(getDataFolder(), BACKPACKS_FILE).exists()) {
            saveResource(BACKPACKS_FILE, false);
        }

        try {
            // detect reports an unsupported server as an IllegalStateException; its message is
            // logged with the underlying cause rather than the wrapper.
            platform = Platforms.detect(this);
        } catch (final IllegalStateException ex) {
            getLogger().log(Level.SEVERE, ex.getMessage() + " Disabling.", ex.getCause());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            // Every early failure disables the plugin and returns at once, leaving the later
            // fields null. That null is what onDisable and the rest of the class rely on.
            storage = createStorage();
        } catch (final StorageException ex) {
            getLogger().severe(ex.getMessage() + " Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            // When init fails, storage is already assigned, so onDisable still closes it, and the
            // drivers created inside createStorage are closed too.
            storage.init();
        } catch (final StorageException ex) {
            getLogger().log(
                Level.SEVERE,
                "Could not open the " + storage.name() + " backpack storage, disabling. Check the Storage section of config.yml.",
                ex
            );
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Built in dependency order: text before messages and registry, items before registry,
        // registry before recipes, and all of them before sessions.
        text          = new Text(platform.miniMessage());
        messages      = new Messages(this, platform, text);
        items         = new BackPackItems(this, platform);
        registry      = new BackPackRegistry(this, items, text);
        recipes       = new BackPackRecipes(this, platform, items, registry);

        // One codec instance goes to the sessions, DeathListener and SavedBackPacks, so every path
        // encodes backpack contents the same way.
        final ContentsCodec<ItemStack> codec = new InventoryCodec();
        sessions      = new SessionManager(this, platform, items, registry, storage, codec, messages);

        // The return value says whether this platform can hand blocked pickups to a backpack at
        // all; loadSettings only uses it to decide whether to warn.
        autoPickupSupported = platform.onBlockedPickup(sessions.autoPickup()::stash);

        final PluginManager pluginManager = getServer().getPluginManager();

        // Listeners are registered before loadSettings fills the registry and loads the messages,
        // all within this same onEnable call.
        pluginManager.registerEvents(new UseListener(items, sessions), this);
        pluginManager.registerEvents(new SessionListener(items, sessions, messages), this);
        pluginManager.registerEvents(new CraftListener(platform, items, registry, recipes, messages), this);
        pluginManager.registerEvents(new EquipListener(registry), this);
        pluginManager.registerEvents(new DeathListener(this, platform, registry, codec), this);
        pluginManager.registerEvents(new LossListener(items, sessions), this);
        pluginManager.registerEvents(new ProtectListener(items), this);
        pluginManager.registerEvents(new MenuListener(platform), this);

        // Must exist before loadSettings, which calls showUncraftable on it.
        recipeMenu    = new RecipeMenu(items, registry, sessions, messages);

        // Starts as an empty config, so a broken backpacks.yml leaves the plugin enabled with zero
        // backpacks instead of disabling it.
        YamlConfiguration backPacks = new YamlConfiguration();
        try {
            backPacks = read(BACKPACKS_FILE);
        } catch (final IOException | InvalidConfigurationException ex) {
            getLogger().log(Level.SEVERE, "Could not read " + BACKPACKS_FILE + ", so there are no backpacks until it is corrected and /backpack reload is used.", ex);
        }

        // Needs messages, items, registry, recipes, sessions and recipeMenu to be non-null, which
        // is why it runs only after all of them are built.
        loadSettings(backPacks);
        // Runs before the statistics are created, so the first usage snapshot already knows
        // whether PlaceholderAPI hooked.
        hookPlugins();

        final SavedBackPacks saved = new SavedBackPacks(platform, registry, items, sessions, codec, messages);
        final BackPackBrowser browser = new BackPackBrowser(items, sessions, saved, messages);

        final Updater updater = createUpdater();

        getCommand("backpack").setExecutor(new BackPackCommand(this, platform, registry, items, sessions, saved, browser, recipeMenu, updater, messages));

        getLogger().info("Enabled with " + registry.all().size() + " backpack(s) on " + platform.name() + ", storing contents in " + storage.name() + ".");

        // Statistics starts with the usage at enable time; reload passes it a new snapshot through
        // update.
        statistics = new Statistics(this, usage(), sessions::open);

        // The check runs off the main thread. An unknown Auto-Update value, for example "major",
        // makes AutoUpdate.of return null, logs a warning and falls back to NONE, so the check
        // still happens but nothing is downloaded.
        if (getConfig().getBoolean("Check-For-Update")) {
            final AutoUpdate configured = AutoUpdate.of(getConfig().getString("Auto-Update"));

            if (configured == null) {
                getLogger().warning("Auto-Update in " + CONFIG_FILE + " must be none, patch or minor. Nothing is downloaded.");
            }

            final AutoUpdate policy = configured == null ? AutoUpdate.NONE : configured;

            platform.runAsync(() -> updater.checkAtStart(policy));
        }
    }

    /**
     * @return the updater with this server filled in
     *
     * <p>
     * The part of the server version after the first {@code -} is dropped, and without an
     * update folder none is passed.
     */
    private Updater createUpdater() {
        // Splits at most once on the first hyphen, so a Bukkit version such as
        // 1.20.4-R0.1-SNAPSHOT gives 1.20.4.
        final String minecraft = getServer().getBukkitVersion().split("-", 2)[0];
        // An empty update folder name means the server takes no updates, and the Updater then gets
        // null instead of a path.
        final boolean takesUpdates = !getServer().getUpdateFolder().isEmpty();

        return new Updater(
            // The releases address can be pointed elsewhere, such as a listing on this machine.
            URI.create(System.getProperty("backpacksplus.releases", Updater.GITLAB.toString())),
            getDescription().getVersion(),
            minecraft,
            getFile().getName(),
            takesUpdates ? getServer().getUpdateFolderFile().toPath() : null,
            getLogger()
        );
    }

    /**
     * Statistics and sessions stop before the storage closes, because the session manager holds
     * that storage. The storage closes before the drivers that the postgresql and mongodb storages
     * come from.
     */
    @Override
    public void onDisable() {
        if (statistics != null) {
            statistics.shutdown();
            // Cleared so a later shutdown doesn't stop it twice.
            statistics = null;
        }
        if (sessions != null) {
            sessions.shutdown();
        }

        if (storage != null) {
            storage.close();
        }
        if (drivers != null) {
            drivers.close();
        }

        if (placeholders != null) {
            try {
                placeholders.unregister();
            } catch (final RuntimeException | LinkageError ignored) {
                // Losing its hooks while the server stops is nothing to warn about.
            }
            // Cleared whether or not unregister succeeded, so it is never unregistered twice.
            placeholders = null;
        }

        if (recipes != null) {
            recipes.unregister();
        }
    }

    /**
     * Hooks into WorldGuard and PlaceholderAPI when they are present.
     */
    private void hookPlugins() {
        // Non-null only when onLoad registered the flags, and both checks are passed on even if
        // the registration was incomplete.
        if (regionChecks != null) {
            sessions.allowUseWhere(regionChecks.use());
            sessions.autoPickup().allowWhere(regionChecks.autoPickup());

            getLogger().info("Regions can deny backpacks with the WorldGuard flags backpack-use and backpack-auto-pickup.");
        }

        // Requires PlaceholderAPI to be enabled, not merely present. On failure the field goes
        // back to null so usage does not report the hook.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                placeholders = new PlaceholderHook(this, platform, items, sessions);
                placeholders.register();
            } catch (final RuntimeException | LinkageError ex) {
                placeholders = null;
                getLogger().log(Level.WARNING, "Could not add placeholders to this version of PlaceholderAPI", ex);
            }
        }
    }

    /**
     * Builds the storage selected in the config.
     *
     * @return the storage the config points to, not opened yet
     *
     * @throws StorageException when the storage of the config is not a known one
     */
    private BackPackStorage createStorage() throws StorageException {
        final String table = getConfig().getString("Storage.Table", "backpacks");
        // Lowercased with Locale.ROOT, so MySQL or SQLITE match the switch cases whatever the
        // server's locale is.
        final String db = getConfig().getString("Storage.Type", "sqlite").toLowerCase(Locale.ROOT);
        // Every storage gets the same EnderChest id as its uncounted type.
        final String uncounted = BackPackType.ENDER_CHEST_KEY;

        final String host = getConfig().getString("Storage.Host", "localhost");
        final int port = getConfig().getInt("Storage.Port", 0);
        final String name = getConfig().getString("Storage.Database", "minecraft");
        final String user = getConfig().getString("Storage.Username", "");
        final String pass = getConfig().getString("Storage.Password", "");

        // Created for every storage type and kept in a field, so onDisable can close it even when
        // sqlite or mysql is chosen.
        drivers = new Drivers(new LibraryLoader(
            new File(getDataFolder(), LIBRARIES_FOLDER).toPath(),
            LibraryLoader.MAVEN_CENTRAL,
            getLogger()
        ));

        // sqlite and mysql are built directly by SqlStorage, with sqlite in backpacks.db inside
        // the data folder. postgresql and mongodb go through drivers, which sit on the
        // LibraryLoader above.
        return switch (db) {
            case "sqlite"     -> SqlStorage.sqlite(new File(getDataFolder(), "backpacks.db").toPath(), table, uncounted);
            case "mysql"      -> SqlStorage.mysql(host, port, name, user, pass, table, uncounted);
            case "postgresql" -> drivers.postgresql(host, port, name, user, pass, table, uncounted);
            case "mongodb"    -> drivers.mongodb(host, port, name, user, pass, table, uncounted);
            // Any other value throws, and onEnable logs the message and disables the plugin.
            default -> throw new StorageException("Storage.Type in " + CONFIG_FILE + " is '" + db + "', but must be sqlite, mysql, postgresql or mongodb.");
        };
    }

    /**
     * Reloads the files of the plugin.
     *
     * <p>
     * Both configs are read before anything gets thrown away: when one of them
     * can not be loaded, nothing is reloaded.
     *
     * @return the name of the file that could not be read, {@code null} if everything went right
     */
    public String reload() {
        // Holds the name of the file currently being read, so the catch can log and return exactly
        // the file that failed.
        String reading = CONFIG_FILE;
        final YamlConfiguration backPacks;

        try {
            // Only validates config.yml; the live config is replaced later by reloadConfig.
            read(reading);

            reading = BACKPACKS_FILE;
            // Unlike onEnable, a missing backpacks.yml is an error here. read would return an
            // empty config and the reload would wipe every backpack.
            if (!new File(getDataFolder(), reading).isFile()) {
                throw new FileNotFoundException(reading);
            }

            backPacks = read(reading);
        } catch (final IOException | InvalidConfigurationException ex) {
            getLogger().log(Level.SEVERE, "Could not read " + reading + ", so nothing was reloaded", ex);
            return reading;
        }

        // Reached only when both files parsed, so a failed reload leaves every old setting in
        // place.
        reloadConfig();
        loadSettings(backPacks);
        statistics.update(usage());

        return null;
    }

    /**
     * @return the usage of this setup, for the statistics
     */
    private Usage usage() {
        // Lists only the hooks that actually succeeded, based on which hook fields are non-null.
        final List<String> hooks = new ArrayList<>();
        if (regionChecks != null) {
            hooks.add("WorldGuard");
        }
        if (placeholders != null) {
            hooks.add("PlaceholderAPI");
        }

        return Usage.of(
            storage.name(),
            getConfig().getString("Language"),
            Messages.BUNDLED,
            getConfig().getBoolean("Use-Client-Language"),
            sessions.replacesEnderChest(),
            getConfig().getBoolean("BackPackLimiter.Enabled"),
            hooks,
            registry.all()
        );
    }

    /**
     * Reads a file of the plugin folder, like a fresh file.
     *
     * @param file the name of the file to read
     * @return the file as it is saved, empty when it does not exist
     */
    private YamlConfiguration read(final String file) throws IOException, InvalidConfigurationException {
        // A missing file yields an empty configuration rather than an exception. An unreadable
        // file or bad YAML throws IOException or InvalidConfigurationException.
        final YamlConfiguration yaml = new YamlConfiguration();

        final File f = new File(getDataFolder(), file);
        if (f.exists()) {
            yaml.load(f);
        }

        return yaml;
    }

    /**
     * Applies the settings that live in {@code config.yml} and {@code backpacks.yml}.
     */
    private void loadSettings(final YamlConfiguration backPacks) {
        // The same objects are reused on every reload, so each call below overwrites the previous
        // settings.
        messages.load(getConfig().getString("Language"), getConfig().getBoolean("Use-Client-Language"));
        items.loadButtons(getConfig().getConfigurationSection("Buttons"), getLogger()::warning);
        // The registry loads before recipes register and before the AutoPickup check, since both
        // read registry.all.
        registry.load(backPacks);
        recipes.register();

        // Warns only when the platform lacks blocked-pickup support and at least one backpack type
        // turns AutoPickup on.
        if (!autoPickupSupported && registry.all().stream().anyMatch(BackPackType::autoPickup)) {
            getLogger().warning("AutoPickup in " + BACKPACKS_FILE + " needs Paper or a fork of it, and does nothing on " + platform.name() + ".");
        }

        int size = getConfig().getInt("EnderChest.Size", ENDER_CHEST_SIZE);
        // An invalid size falls back to 54 with a warning instead of stopping the load.
        if (!BackPackType.isValidSize(size, ENDER_CHEST_MIN_SIZE)) {
            getLogger().warning("EnderChest.Size in " + CONFIG_FILE + " must be a multiple of 9 from " + ENDER_CHEST_MIN_SIZE + " to " + BackPackType.MAX_SIZE + ", using " + ENDER_CHEST_SIZE + ".");
            size = ENDER_CHEST_SIZE;
        }

        // A size of 0 is passed when EnderChest.Enabled is false.
        sessions.replaceEnderChest(
            getConfig().getBoolean("EnderChest.Enabled") ? size : 0,
            text.color(getConfig().getString("EnderChest.Title", "Ender Chest"))
        );
        sessions.limitBackPacks(getConfig().getBoolean("BackPackLimiter.Enabled"));

        recipeMenu.showUncraftable(getConfig().getBoolean("RecipeMenu.ShowUncraftable"));
    }
}
