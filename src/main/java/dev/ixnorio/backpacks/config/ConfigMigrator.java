/*
 * Brings an old config.yml forward one version at a time by reading Config-Version, so a version 2
 * file passes through the version 3 step in the same call. The version 2 step writes the BackPacks
 * section to backpacks.yml and moves messages.yml to lang/custom.yml. The version 3 step then adds
 * sections from the defaults and moves the limiter flag out of General. The package-private
 * migrate only changes the in-memory configuration and reports whether it did, and the public
 * migrate saves and reloads only on true. Files at or above the current version, or below the
 * oldest one, are left alone.
 */
package dev.ixnorio.backpacks.config;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Brings the configuration of an older version of the plugin up to the current version.
 */
public final class ConfigMigrator {

    /** The version this plugin writes, too. */
    static final int CURRENT_VERSION = 4;

    /**
     * Version 2 is the only version the split step handles, so anything lower is reported and left
     * unchanged.
     */
    private static final int OLDEST_VERSION = 2;

    private ConfigMigrator() {
    }

    /** Migrates the configuration of <code>plugin</code> and saves it when something changed. */
    public static void migrate(JavaPlugin plugin) {
        // A false result covers up-to-date, too-old and failed files, so none of them are written
        // back.
        if (migrate(plugin.getConfig(), plugin.getDataFolder(), plugin.getLogger())) {
            plugin.saveConfig();
            plugin.reloadConfig();
        }
    }

    static boolean migrate(FileConfiguration config, File dataFolder, Logger logger) {
        // A missing key reads as 0, which falls into the too-old branch below.
        int version = config.getInt("Config-Version", 0);
        if (version >= CURRENT_VERSION) {
            return false;
        }
        if (version < OLDEST_VERSION) {
            logger.warning("config.yml has no Config-Version from " + OLDEST_VERSION + " to " +
                    CURRENT_VERSION + ", so it can't be brought up to date. Compare it with the " +
                    "config.yml inside the plugin jar, then set Config-Version to " + CURRENT_VERSION +
                    ".");
            return false;
        }
        // These steps are separate ifs, not else-ifs, so a version 2 file goes on to the version 3
        // step, for example 2 to 3 to 4, and is saved once.
        if (version == OLDEST_VERSION) {
            try {
                boolean customMessages = splitVersion2(config, dataFolder, logger);
                // Now kept in backpacks.yml.
                config.set("BackPacks", null);
                if (customMessages) {
                    config.set("Language", "custom");
                }
                version = 3;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not convert the old configuration files", e);
                // The configuration is not saved, so Config-Version 2 and BackPacks stay on disk
                // and the next start tries again, although backpacks.yml may already have been
                // written.
                return false;
            }
        }
        if (version == 3) {
            // The comment is set whether or not addSection copied anything.
            addSection(config, "Storage");
            config.setComments("Storage", List.of(
                    "Where backpack contents are saved: \"sqlite\" (the file backpacks.db in this folder), \"mysql\",",
                    "\"postgresql\" or \"mongodb\". Port: 0 is the usual port of the type.",
                    "Changing anything here needs a server restart, and does not move contents that were already saved."));
            config.set("Use-Client-Language", false);
            config.setComments("Use-Client-Language", List.of(
                    "true to show each player the file in the lang folder that matches their game language."));
            addSection(config, "EnderChest");
            config.setComments("EnderChest", List.of(
                    "Enabled: true makes ender chests, and backpacks with \"EnderChest: true\", open a bigger ender",
                    "chest kept by this plugin. See the config.yml inside the plugin jar for the details."));
            // The old flag is read before the next line removes General, and it becomes false when
            // it was never set.
            config.set("BackPackLimiter.Enabled",
                    config.getBoolean("General.BackPackLimiter.Enabled", false));
            // Every other key under General is dropped along with it.
            config.set("General", null);
            config.setComments("BackPackLimiter", List.of(
                    "Enabled: true lets every player have only as many backpacks as their backpacks.limit.<number>",
                    "permission allows. A backpack is theirs from when they open it until someone else does."));
            addSection(config, "RecipeMenu");
            config.setComments("RecipeMenu", List.of(
                    "The menu /backpack opens. ShowUncraftable: true also shows backpacks that have no recipe."));
            addSection(config, "Buttons");
            config.setComments("Buttons", List.of(
                    "The items of the buttons under the slots of a backpack and under the menus. Next to Material,",
                    "a button can have Model: \"namespace:path\" or CustomData: <number> for a resource pack."));
            version = 4;
        }
        // Only versions 2 and 3 reach this line, and both end at 4.
        config.set("Config-Version", version);
        return true;
    }

    /** Copies a section that the old file has not set from the new defaults. */
    private static void addSection(FileConfiguration config, String path) {
        ConfigurationSection defaults = config.getDefaults() == null
                ? null : config.getDefaults().getConfigurationSection(path);
        // A section the file already has is kept as it is, and keys missing inside it are not
        // filled in.
        if (defaults == null || config.isSet(path)) {
            return;
        }
        // getKeys(true) lists nested paths relative to the section, so keys A and B.C yield A, B
        // and B.C.
        for (String key : defaults.getKeys(true)) {
            // Only the values are copied; setting them creates the sections.
            if (!defaults.isConfigurationSection(key)) {
                config.set(path + "." + key, defaults.get(key));
            }
        }
    }

    /**
     * Copies <code>BackPacks</code> to backpacks.yml and moves <code>messages.yml</code> to lang/custom.yml.
     * Returns whether there was a messages.yml.
     */
    private static boolean splitVersion2(FileConfiguration config, File dataFolder, Logger logger)
            throws IOException {
        // When a version 2 file has no BackPacks section, no backpacks.yml is written.
        ConfigurationSection old = config.getConfigurationSection("BackPacks");
        if (old != null) {
            File file = new File(dataFolder, "backpacks.yml");
            // A missing file loads as an empty configuration, and entries already in the file are
            // kept unless a key here overwrites them.
            YamlConfiguration backPacks = YamlConfiguration.loadConfiguration(file);
            for (String key : old.getKeys(false)) {
                // A field the old backpack lacks reads as null, and setting null removes it, so it
                // stays absent.
                for (String copied : List.of("Name", "Title", "Texture", "Material", "Lore", "Enchanted", "Size", "Recipe.Shape")) {
                    backPacks.set(key + "." + copied, old.get(key + "." + copied));
                }
                backPacks.set(key + ".Whitelist", List.of());
                backPacks.set(key + ".Blacklist", List.of());
                ConfigurationSection materials = old.getConfigurationSection(key + ".Recipe.Materials");
                if (materials != null) {
                    for (String symbol : materials.getKeys(false)) {
                        // Each old symbol section holding Material becomes a plain value, for
                        // example Materials.X.Material: DIAMOND turns into Materials.X: DIAMOND.
                        backPacks.set(key + ".Recipe.Materials." + symbol,
                                materials.getString(symbol + ".Material"));
                    }
                }
            }
            backPacks.save(file);
        }

        File oldMessages = new File(dataFolder, "messages.yml");
        if (!oldMessages.exists()) {
            return false;
        }
        YamlConfiguration custom = YamlConfiguration.loadConfiguration(oldMessages);
        // This message is added, or overwritten, in the copied messages.
        custom.set("BackPack.ItemNotAllowed",
                "%backpack% &cdoes not let you store &e%item% &cinside.");
        custom.set("Version", null);
        custom.save(new File(dataFolder, "lang/custom.yml"));
        // A failed delete is only logged, and the migration still counts as done.
        if (!oldMessages.delete()) {
            logger.warning("Could not delete the old messages.yml");
        }
        return true;
    }

}
