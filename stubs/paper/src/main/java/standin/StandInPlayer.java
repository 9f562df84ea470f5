// Stand-in of the Paper server: an online player (inventory, ender chest, open views, recipe book, messages, action bars, sounds).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer extends StandInEntity implements Player {
    /** What each server keeps of the players who left, for their next join. */
    private static final Map<Server, Map<UUID, StandInPlayer>> LEFT = new WeakHashMap<>();

    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST, 27, null);
    private final StandInView ownView = new StandInView(new StandInCraftingInventory(this, InventoryType.CRAFTING), this, "Crafting");
    private final Set<NamespacedKey> recipes = new LinkedHashSet<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private StandInView view;
    private StandInView closing;
    private ItemStack cursor;
    private String displayName;
    private String locale = "en_us";
    private boolean sneaking;
    private boolean online = true;
    private boolean canPickup = true;

    protected StandInPlayer(UUID id, String name, Location location) {
        super(id, location);
        this.name = name;
    }

    /**
     * A player joining `server` (not yet added to it): the offline-mode UUID of the name, at the world's spawn, with
     * what they had when they last left this server (inventory, ender chest, persistent data, locale, op, recipes, dead-ness).
     */
    public static StandInPlayer create(Server server, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer before;
        synchronized (LEFT) {
            before = LEFT.computeIfAbsent(server, s -> new HashMap<>()).remove(id);
        }
        StandInPlayer player = new StandInPlayer(id, name, before != null ? before.location : server.getWorlds().getFirst().getSpawnLocation());
        if (before != null) {
            player.inventory.setContents(before.inventory.getContents());
            player.inventory.setHeldItemSlot(before.inventory.getHeldItemSlot());
            player.enderChest.setContents(before.enderChest.getContents());
            player.data = before.data.copy();
            player.locale = before.locale;
            player.dead = before.dead;
            player.op = before.op;
            player.recipes.addAll(before.recipes);
        } else {
            Actions.load(player); // what the player file kept across a restart
        }
        return player;
    }

    /** The player has left: kept by the server for the next join; this object now reports offline. */
    public void remember() {
        Actions.save(this);
        online = false;
        synchronized (LEFT) {
            LEFT.computeIfAbsent(getServer(), s -> new HashMap<>()).put(id, this);
        }
    }

    /** Action bar texts sent to this player, with § codes. */
    public List<String> actionBars() {
        return actionBars;
    }

    /** Sounds played to this player alone (see StandInWorld.sounds for the world's). */
    public List<String> sounds() {
        return sounds;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Deprecated
    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public boolean getCanPickupItems() {
        return canPickup;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickup = pickup;
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** The open view: another inventory's, or the player's own (crafting grid on top) when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : ownView;
    }

    /** Closes what is open, fires InventoryOpenEvent and opens the view; null when a listener cancelled it. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != null && view != closing) closeInventory();
        StandInView opening = new StandInView(inventory, this, null);
        InventoryOpenEvent event = new InventoryOpenEvent(opening);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = opening;
        inventory.getViewers().add(this);
        return opening;
    }

    /** Fires InventoryCloseEvent for the open view (none for the player's own), then puts the cursor back in the inventory. */
    @Override
    public void closeInventory() {
        if (view == null || view == closing) return;
        StandInView was = closing = view;
        try {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was));
        } finally {
            closing = null;
            was.getTopInventory().getViewers().remove(this);
            if (view == was) view = null;
        }
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            inventory.addItem(held).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR, 0) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) {
        return Bukkit.getRecipe(recipe) != null && recipes.add(recipe);
    }

    @Override
    public boolean undiscoverRecipe(NamespacedKey recipe) {
        return recipes.remove(recipe);
    }

    @Override
    public boolean hasDiscoveredRecipe(NamespacedKey recipe) {
        return recipes.contains(recipe);
    }

    @Override
    public Set<NamespacedKey> getDiscoveredRecipes() {
        return Set.copyOf(recipes);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar(StandInItemMeta.LEGACY.serialize(message));
    }

    private void actionBar(String text) {
        actionBars.add(text);
        Bukkit.getServer().getLogger().info("[action bar to " + name + "] " + text.replaceAll("§[0-9a-fk-orx]", ""));
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                StandInPlayer.this.sendMessage(BaseComponent.toLegacyText(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                StandInPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                if (position == ChatMessageType.ACTION_BAR) actionBar(BaseComponent.toLegacyText(components));
                else sendMessage(components);
            }
        };
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }

    /** A click on a raw slot of the open view (InventoryView.OUTSIDE: outside), then vanilla's effect unless cancelled. */
    public org.bukkit.event.inventory.InventoryClickEvent click(int rawSlot, org.bukkit.event.inventory.ClickType click) {
        return Actions.click(this, rawSlot, click, -1);
    }

    /** A number key (hotbar button 0-8) pressed over a raw slot: swaps it with that hotbar slot. */
    public org.bukkit.event.inventory.InventoryClickEvent click(int rawSlot, int hotbarButton) {
        return Actions.click(this, rawSlot, org.bukkit.event.inventory.ClickType.NUMBER_KEY, hotbarButton);
    }

    /** Drags the cursor (left button): each raw slot gets the given stack; the rest stays on the cursor. */
    public org.bukkit.event.inventory.InventoryDragEvent drag(Map<Integer, ItemStack> rawSlots) {
        return Actions.drag(this, rawSlots, false);
    }

    /** Q (all: control Q) on the main hand, no inventory open; the thrown item, or null when cancelled. */
    public StandInItem drop(boolean all) {
        return Actions.dropHand(this, all);
    }

    public org.bukkit.event.player.PlayerSwapHandItemsEvent swapHands() {
        return Actions.swapHands(this);
    }

    public org.bukkit.event.player.PlayerInteractEvent rightClick(org.bukkit.inventory.EquipmentSlot hand) {
        return Actions.rightClick(this, hand);
    }
}
