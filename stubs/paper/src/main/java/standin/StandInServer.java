// Stand-in of the Paper server: one server started in a folder, loading plug-ins and driven by the console or by tests.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

public final class StandInServer implements Server {
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Path folder;
    private final boolean paper;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, Command> knownCommands = new HashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new HashMap<>();
    private final List<World> worlds = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Set<Plugin> onLoadCalled = new HashSet<>();
    private final List<StandInPluginLoader.PluginClassLoader> classLoaders = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> opened = new CopyOnWriteArrayList<>();
    private boolean stopped;

    private StandInServer(Path folder, boolean paper) {
        this.folder = folder;
        this.paper = paper;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter text = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                Level level = record.getLevel();
                String name = level == Level.WARNING ? "WARN" : level == Level.SEVERE ? "ERROR" : level.getName();
                String message = text.formatMessage(record);
                log.add(name + ": " + message + (record.getThrown() == null ? "" : " " + record.getThrown()));
                synchronized (System.out) {
                    System.out.println("[" + TIME.format(LocalTime.now()) + " " + name + "]: " + message);
                    if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    // ---- The driving API, for the console and for tests ----

    /** Starts a server in the folder; the calling thread becomes its main thread. */
    public static StandInServer start(Path folder, boolean paper) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        StandInServer server = new StandInServer(folder, paper);
        Bukkit.setServer(server);
        // Only one world, named world, exists here, while a real server with default settings also
        // has world_nether and world_the_end.
        server.worlds.add(new StandInWorld("world"));
        server.logger.info("Starting the stand-in " + (paper ? "Paper" : "Spigot") + " server for Minecraft 1.21.4 in " + folder.toAbsolutePath());
        return server;
    }

    /** Loads every plugins/*.jar that has a plugin.yml, in dependency order. */
    public void loadPlugins() throws IOException {
        List<Path> jars;
        try (Stream<Path> files = Files.list(pluginsFolder())) {
            // Only the jars already in plugins are read; a real server first replaces a jar with
            // the file of the same name from the update folder.
            jars = files.filter(StandInPluginLoader::isJar).sorted().toList();
        }
        Map<String, Path> roots = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        for (Path jar : jars) {
            try {
                PluginDescriptionFile description = StandInPluginLoader.describe(jar);
                if (description == null) continue;
                if (descriptions.containsKey(description.getName())) {
                    logger.severe("Ambiguous plugin name `" + description.getName() + "' for files `" + jar + "' and `" + roots.get(description.getName()) + "'");
                    continue;
                }
                roots.put(description.getName(), jar);
                descriptions.put(description.getName(), description);
            } catch (IOException | InvalidDescriptionException ex) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + pluginsFolder() + "'", ex);
            }
        }
        for (PluginDescriptionFile description : order(new ArrayList<>(descriptions.values()))) {
            load(roots.get(description.getName()), description, null);
        }
    }

    /** Loads the plug-in in a jar or a classes folder. */
    public Plugin load(Path jarOrClassesDir) throws IOException {
        try {
            PluginDescriptionFile description = StandInPluginLoader.describe(jarOrClassesDir);
            if (description == null) throw new IOException("No plugin.yml in " + jarOrClassesDir);
            return load(jarOrClassesDir, description, null);
        } catch (InvalidDescriptionException ex) {
            throw new IOException("Invalid plugin.yml in " + jarOrClassesDir, ex);
        }
    }

    /**
     * Loads the plug-in whose plugin.yml of that name is on the class path. On Paper its classes are the
     * class path's own (a test can cast to them); on Spigot they are loaded again by its plug-in class loader.
     */
    public Plugin loadFromClassPath(String name) throws IOException {
        try {
            ClassLoader serverLoader = StandInServer.class.getClassLoader();
            Path root = StandInPluginLoader.findOnClassPath(serverLoader, name);
            return load(root, StandInPluginLoader.describe(root), paper ? serverLoader : null);
        } catch (InvalidDescriptionException ex) {
            throw new IOException("Invalid plugin.yml of " + name, ex);
        }
    }

    private Plugin load(Path root, PluginDescriptionFile description, ClassLoader loader) throws IOException {
        if (pluginManager.getPlugin(description.getName()) != null) {
            throw new IllegalStateException("A plug-in named " + description.getName() + " is loaded already");
        }
        String api = description.getAPIVersion();
        if (api != null && compareVersions(api, "1.21.4") > 0) {
            logger.severe("Could not load '" + root + "': Unsupported API version " + api);
            return null;
        }
        if (loader == null) {
            StandInPluginLoader.PluginClassLoader own = new StandInPluginLoader.PluginClassLoader(this, root, StandInServer.class.getClassLoader());
            classLoaders.add(own);
            track(own);
            loader = own;
        }
        try {
            JavaPlugin plugin = StandInPluginLoader.instantiate(this, root, description, loader);
            pluginManager.add(plugin);
            return plugin;
        } catch (ReflectiveOperationException | InvalidDescriptionException | LinkageError ex) {
            logger.log(Level.SEVERE, "Could not load '" + root + "' in folder '" + pluginsFolder() + "'", ex);
            return null;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** Depend, softdepend and loadbefore order; a plug-in whose hard dependency is missing is dropped. */
    private List<PluginDescriptionFile> order(List<PluginDescriptionFile> pending) {
        Set<String> known = new HashSet<>();
        pending.forEach(d -> known.add(d.getName()));
        for (Plugin plugin : pluginManager.getPlugins()) known.add(plugin.getName());
        List<PluginDescriptionFile> result = new ArrayList<>();
        for (Iterator<PluginDescriptionFile> it = pending.iterator(); it.hasNext(); ) {
            PluginDescriptionFile d = it.next();
            List<String> missing = d.getDepend().stream().filter(n -> !known.contains(n)).toList();
            if (!missing.isEmpty()) {
                logger.severe("Could not load '" + d.getName() + "' in folder '" + pluginsFolder() + "': Unknown/missing dependency plugins: " + missing);
                it.remove();
            }
        }
        while (!pending.isEmpty()) {
            PluginDescriptionFile next = null;
            for (PluginDescriptionFile d : pending) {
                boolean waits = pending.stream().anyMatch(o -> o != d && (d.getDepend().contains(o.getName())
                        || d.getSoftDepend().contains(o.getName()) || o.getLoadBefore().contains(d.getName())));
                if (!waits) {
                    next = d;
                    break;
                }
            }
            if (next == null) {
                next = pending.get(0);
                logger.warning("Circular dependency involving " + next.getName());
            }
            pending.remove(next);
            result.add(next);
        }
        return result;
    }

    /** onLoad of every plug-in not loaded yet, then onEnable of every one not enabled, in dependency order. */
    public void enablePlugins() {
        List<PluginDescriptionFile> descriptions = new ArrayList<>();
        for (Plugin plugin : pluginManager.getPlugins()) descriptions.add(plugin.getDescription());
        List<Plugin> ordered = new ArrayList<>();
        for (PluginDescriptionFile d : order(descriptions)) ordered.add(pluginManager.getPlugin(d.getName()));
        for (Plugin plugin : ordered) {
            // onLoad runs here only when enablePlugins is called, while a real server calls it for
            // every plug-in right after loading them all.
            if (!onLoadCalled.add(plugin)) continue;
            plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Error initializing plugin '" + plugin.getName() + "'", ex);
            }
        }
        // Every plug-in is enabled in one pass here, ignoring the load setting of plugin.yml,
        // while a real server enables STARTUP plug-ins before the worlds load and POSTWORLD ones
        // after.
        for (Plugin plugin : ordered) {
            boolean dependenciesUp = plugin.getDescription().getDepend().stream().allMatch(pluginManager::isPluginEnabled);
            if (dependenciesUp) pluginManager.enablePlugin(plugin);
            else logger.severe("Could not enable " + plugin.getName() + ": a dependency is not enabled");
        }
        logger.info("Done!");
    }

    /** Disables the plug-ins in reverse order and shuts the server down; Bukkit can take a new server after. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        logger.info("Stopping server");
        List<Plugin> plugins = pluginManager.plugins();
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        for (StandInPlayer player : new ArrayList<>(players.values())) {
            players.remove(player.getUniqueId());
            player.remember();
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        for (URLClassLoader loader : opened) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // the jar stays open until exit
            }
        }
        pluginManager.clear();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** Runs the main-thread tasks due at the next tick. */
    public void tick() {
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks until the condition holds; fails with an AssertionError after the given time. */
    public void await(BooleanSupplier condition, long millis) {
        long deadline = System.nanoTime() + millis * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Not reached within " + millis + " ms");
            tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted", ex);
            }
        }
    }

    /** Runs a command line as the sender typed it; an exception of the command is reported and thrown again. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        try {
            return run(sender, commandLine);
        } catch (CommandException ex) {
            report(sender, commandLine, ex);
            throw ex;
        }
    }

    /** What tab completion offers for the line typed so far (null when the command offers nothing). */
    public List<String> complete(CommandSender sender, String commandLine) {
        String prefix = commandLine.startsWith("/") ? "/" : "";
        String line = commandLine.substring(prefix.length());
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            knownCommands.forEach((name, command) -> {
                if (name.startsWith(line.toLowerCase(Locale.ENGLISH)) && command.testPermissionSilent(sender)) names.add(prefix + name);
            });
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return names;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ENGLISH);
        Command target = knownCommands.get(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        return target.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
    }

    public StandInConsole console() {
        return console;
    }

    /** Every logged line as "LEVEL: message", levels INFO, WARN and ERROR. */
    public List<String> log() {
        return log;
    }

    /** A player joins (with what they had when they last quit this server) and the join event fires. */
    public StandInPlayer join(String name) {
        StandInPlayer player = StandInPlayer.create(this, name);
        if (players.containsKey(player.getUniqueId())) throw new IllegalStateException(name + " is online already");
        players.put(player.getUniqueId(), player);
        seen.put(player.getUniqueId(), name);
        // Only the join event fires here, and its join message starts as null; a real server fires
        // login events first and starts the join message as a line saying the player joined the
        // game.
        pluginManager.callEvent(new PlayerJoinEvent(player, (String) null));
        return player;
    }

    /** The quit event fires, then the player leaves and the server keeps their state for the next join. */
    public void quit(StandInPlayer player) {
        player.closeInventory(); // as the server does before the quit event
        // The quit message starts as null here, while a real server starts it as a line saying the
        // player left the game.
        pluginManager.callEvent(new PlayerQuitEvent(player, (String) null));
        players.remove(player.getUniqueId());
        player.remember();
    }

    public boolean isPaper() {
        return paper;
    }

    public Path folder() {
        return folder;
    }

    public Path pluginsFolder() {
        return folder.resolve("plugins");
    }

    URLClassLoader track(URLClassLoader loader) {
        opened.add(loader);
        return loader;
    }

    List<StandInPluginLoader.PluginClassLoader> classLoaders() {
        return classLoaders;
    }

    void register(String prefix, List<Command> commands) {
        for (Command command : commands) {
            knownCommands.put(prefix.toLowerCase(Locale.ENGLISH) + ":" + command.getName().toLowerCase(Locale.ENGLISH), command);
            knownCommands.putIfAbsent(command.getName().toLowerCase(Locale.ENGLISH), command);
            for (String alias : command.getAliases()) knownCommands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command);
        }
    }

    private boolean run(CommandSender sender, String commandLine) {
        String[] args = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        if (args.length == 0 || args[0].isEmpty()) return false;
        String label = args[0].toLowerCase(Locale.ENGLISH);
        Command target = knownCommands.get(label);
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // An exception other than CommandException from execute passes out unchanged here, while a
        // real command map wraps it in a CommandException, which dispatch and dispatchCommand
        // would then report.
        target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    private void report(CommandSender sender, String commandLine, CommandException ex) {
        sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex);
    }

    // ---- Server ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            return run(sender, commandLine);
        } catch (CommandException ex) {
            report(sender, commandLine, ex);
            return false;
        }
    }

    @Override
    public String getName() {
        return paper ? "Paper" : "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return paper ? "1.21.4-232-stand-in (MC: 1.21.4)" : "4441-Spigot-stand-in (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // A new copy is returned on each call here, while a real server returns an unmodifiable
        // view that follows players joining and quitting.
        return List.copyOf(players.values());
    }

    @Override
    public boolean getOnlineMode() {
        // Always offline mode here, while a real server reads online-mode from server.properties,
        // where it is true by default.
        return false;
    }

    @Override
    public String getUpdateFolder() {
        // Fixed to update here; a real server reads it from bukkit.yml, where update is the
        // default.
        return "update";
    }

    @Override
    public File getUpdateFolderFile() {
        return pluginsFolder().resolve(getUpdateFolder()).toFile();
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ENGLISH);
        int delta = Integer.MAX_VALUE;
        for (Player player : players.values()) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(lower)) {
                int current = Math.abs(player.getName().length() - lower.length());
                if (current < delta) {
                    found = player;
                    delta = current;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(this, id, seen.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        return new StandInOfflinePlayer(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) return world;
        }
        return null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ENGLISH)) instanceof PluginCommand command ? command : null;
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = recipe instanceof Keyed keyed ? keyed.getKey() : NamespacedKey.minecraft(UUID.randomUUID().toString());
        if (recipes.containsKey(key)) throw new IllegalStateException("Duplicate recipe ignored with ID " + key);
        recipes.put(key, recipe);
        return true;
    }

    @Override
    public Recipe getRecipe(NamespacedKey recipeKey) {
        return recipes.get(recipeKey);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return recipes.values().iterator();
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return createInventory(owner, type, type.getDefaultTitle());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        if (type == InventoryType.WORKBENCH) return new StandInCraftingInventory(owner, type);
        return new StandInInventory(owner, type, type.getDefaultSize(), title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return (Tag<T>) (Tag<?>) Tags.get(registry, tag);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) throw new IllegalArgumentException("uniqueId is null and name is null or blank");
        return new StandInProfile(uniqueId, name);
    }
}
