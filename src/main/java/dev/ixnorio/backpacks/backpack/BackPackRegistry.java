package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.config.BukkitConfigNode;
import dev.ixnorio.backpacks.util.Text;

import java.util.Collection;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The registry of backpack types, loaded from the configuration and checked against the running server.
 * A type that does not load is skipped with a warning.
 */
public final class BackPackRegistry {

    private final Plugin plugin;
    private final BackPackItems items;
    private final Text text;
    /** The item and tag resolver the definitions parse against. */
    private final ItemCatalog catalog = new BukkitItemCatalog();
    private final BackPackTypes types = new BackPackTypes();

    public BackPackRegistry(Plugin plugin, BackPackItems items, Text text) {
        this.plugin = plugin;
        this.items = items;
        this.text = text;
    }

    /** Loads the backpack types from `config`. */
    public void load(ConfigurationSection config) {
        // check runs on each parsed type. If it throws, that type alone is skipped with a warning.
        types.load(
                new BukkitConfigNode(config),
                catalog,
                text,
                this::check,
                plugin.getLogger()::warning);
    }

    /**
     * Rejects a type whose id is not a valid recipe key or whose material is not an item on this server.
     */
    private void check(BackPackType type) throws BackPackParser.InvalidBackPackException {
        // Throws if the id is not a valid key.
        BackPackRecipes.key(plugin, type);
        Material material = Materials.of(type.material());
        // Air is excluded on its own, because a backpack has to be an item that can be held.
        if (!material.isItem() || material.isAir()) {
            throw new BackPackParser.InvalidBackPackException("'Material' " + material + " is not an item");
        }
    }

    /** The loaded types, in file order. */
    public Collection<BackPackType> all() {
        return types.all();
    }

    /** The type `key` names, or null. */
    public BackPackType get(String key) {
        return types.get(key);
    }

    /** The type `item` is, or null when it is not a backpack. */
    public BackPackType of(ItemStack item) {
        // typeOf may give null for a non-backpack, and get turns null into null.
        return get(items.typeOf(item));
    }

    /** The backpack `type` upgrades from, or null when it has no loaded upgrade source. */
    public BackPackType upgradeSource(BackPackType type) {
        return types.upgradeSource(type);
    }
}
