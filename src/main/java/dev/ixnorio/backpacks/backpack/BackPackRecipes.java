package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.Permissions;
import dev.ixnorio.backpacks.platform.Platform;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.recipe.CraftingBookCategory;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the crafting recipes in sync with the loaded backpack types.
 *
 * <p>Each backpack gets up to three recipes: the crafting one under {@link #key}, and, if it has an
 * upgrade, {@code upgrade_<id>}, which takes an exact copy of the source backpack, and {@code upgrade_used_<id>},
 * which takes any item of the source backpack's material. Registering again removes the recipes the previous
 * registration had that are no longer present.</p>
 */
public final class BackPackRecipes {

    private final Plugin plugin;
    private final Platform platform;
    private final BackPackItems items;
    private final BackPackRegistry registry;

    /**
     * One registered recipe, as {@link #upgradeTarget} and {@link #syncRecipeBook} need it.
     * {@code listed} whether the recipe book shows it.
     */
    private record Registered(BackPackType type, boolean upgrade, boolean listed) {
    }

    /** The current recipes, keyed, together with the backpack type each one crafts. */
    private volatile Map<NamespacedKey, Registered> recipes = Map.of();

    public BackPackRecipes(Plugin plugin, Platform platform, BackPackItems items, BackPackRegistry registry) {
        this.plugin = plugin;
        this.platform = platform;
        this.items = items;
        this.registry = registry;
    }

    /** Registers every recipe and syncs the recipe book of every online player. */
    public void register() {
        // Registration runs on the global scheduler first. Each player's recipe book is then
        // synced on that player's own scheduler, so the sync sees the recipes that were just
        // registered.
        platform.runGlobal(() -> {
            register(registry.all());
            for (Player player : Bukkit.getOnlinePlayers()) {
                platform.runFor(player, () -> syncRecipeBook(player));
            }
        });
    }

    /** Whether `key` is one of the recipes registered here. */
    public boolean crafts(NamespacedKey key) {
        return recipes.containsKey(key);
    }

    /** Whether `key` is an upgrade recipe. */
    public boolean isUpgrade(NamespacedKey key) {
        Registered recipe = recipes.get(key);
        return recipe != null && recipe.upgrade();
    }

    /**
     * The backpack type an upgrade recipe `key` crafts from `source`, or null if `key` is not an upgrade
     * recipe, or `source` is not a backpack it or another upgrade recipe with the same recipe upgrades.
     */
    public BackPackType upgradeTarget(NamespacedKey key, BackPackType source) {
        Registered matched = recipes.get(key);
        if (matched == null || !matched.upgrade()) {
            return null;
        }
        if (upgrades(matched.type(), source)) {
            return matched.type();
        }
        // Another upgrade with the same recipe may be the one that upgrades `source`.
        BackPackType.Recipe recipe = matched.type().upgrade().recipe();
        // The search follows registration order, and the first upgrade that takes `source` with an
        // equal recipe wins.
        for (Registered other : recipes.values()) {
            if (other.upgrade() && upgrades(other.type(), source) && other.type().upgrade().recipe().equals(recipe)) {
                return other.type();
            }
        }
        return null;
    }

    /** Whether `source` is `target`'s upgrade source. */
    private static boolean upgrades(BackPackType target, BackPackType source) {
        // The source name matches case-insensitively, the same way BackPackTypes.get looks types
        // up.
        return target.upgrade().from().equalsIgnoreCase(source.key());
    }

    /** Discovers the listed recipes `player` may craft and undiscovers the rest. */
    public void syncRecipeBook(Player player) {
        // An unlisted recipe, such as an upgrade_used_ one, is always undiscovered, even for a
        // player who may craft it.
        recipes.forEach((key, recipe) -> {
            if (recipe.listed() && Permissions.canCraft(player, recipe.type())) {
                player.discoverRecipe(key);
            } else {
                player.undiscoverRecipe(key);
            }
        });
    }

    /** Removes every recipe this plugin registered. */
    public void unregister() {
        recipes.keySet().forEach(Bukkit::removeRecipe);
        recipes = Map.of();
    }

    /** Registers the recipes of `types`, and removes the previously registered ones that are gone. */
    private void register(Collection<BackPackType> types) {
        // Keep the old map so that keys missing from the new registration can be removed from the
        // server afterwards.
        Map<NamespacedKey, Registered> previous = recipes;
        Map<NamespacedKey, Registered> registered = new LinkedHashMap<>();

        for (BackPackType type : types) {
            if (type.recipe() != null) {
                register(registered, key(plugin, type), type, type.recipe(), null, true);
            }
            if (type.upgrade() != null) {
                BackPackType from = registry.upgradeSource(type);
                if (from == null) {
                    plugin.getLogger().warning("Backpack '" + type.key() + "' can't be upgraded from '"
                            + type.upgrade().from() + "': there is no such backpack");
                    // Only this type's upgrade recipes are skipped. Its crafting recipe was
                    // already added above.
                    continue;
                }
                // Takes an exact, freshly created copy of the source backpack.
                register(registered, upgradeKey(type, "upgrade_"), type, type.upgrade().recipe(),
                        new RecipeChoice.ExactChoice(items.create(from)), true);
                // Takes any item of the source backpack's material; not shown in the recipe book.
                register(registered, upgradeKey(type, "upgrade_used_"), type, type.upgrade().recipe(),
                        new RecipeChoice.MaterialChoice(Materials.of(from.material())), false);
            }
        }
        // Publish the new map before removing stale recipes, so readers see one complete map. Keys
        // that are still present were already replaced in place.
        recipes = Collections.unmodifiableMap(registered);
        previous.keySet().stream()
                .filter(key -> !registered.containsKey(key))
                .forEach(Bukkit::removeRecipe);
    }

    private void register(Map<NamespacedKey, Registered> registered, NamespacedKey key, BackPackType type,
                          BackPackType.Recipe recipe, RecipeChoice upgraded, boolean listed) {
        try {
            // If anything here throws, the key is left out of `registered`. The stale pass in
            // register(Collection) then removes any older recipe under that key.
            ShapedRecipe shaped = new ShapedRecipe(key, items.create(type));
            shaped.shape(recipe.shape().toArray(String[]::new));
            recipe.ingredients().forEach((symbol, item) -> shaped.setIngredient(symbol, Materials.of(item)));
            if (upgraded != null) {
                // This is set after the ingredients, so it overrides any ingredient listed under
                // the same symbol.
                shaped.setIngredient(recipe.backPackSymbol(), upgraded);
            }
            // One recipe book group per backpack type.
            shaped.setGroup(key.getNamespace() + ":backpack_" + type.id());
            // Shown among equipment in the recipe book.
            shaped.setCategory(CraftingBookCategory.EQUIPMENT);

            // Replace a recipe already registered under this key.
            Bukkit.removeRecipe(key);
            Bukkit.addRecipe(shaped);
            // A recipe counts as an upgrade exactly when a source choice was given.
            registered.put(key, new Registered(type, upgraded != null, listed));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not register the recipe for backpack '" + type.key() + "'", e);
        }
    }

    static NamespacedKey key(Plugin plugin, BackPackType type) {
        // Uses the lower-cased id. BackPackRegistry.check relies on this constructor throwing for
        // an id that is not a valid key.
        return new NamespacedKey(plugin, "backpack_" + type.id());
    }

    private NamespacedKey upgradeKey(BackPackType type, String prefix) {
        return new NamespacedKey(plugin, prefix + type.id());
    }
}
