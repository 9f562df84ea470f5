package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.Permissions;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.BukkitStacks;
import dev.ixnorio.backpacks.backpack.Materials;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.storage.StorageWorker;
import dev.ixnorio.backpacks.util.Key;
import dev.ixnorio.backpacks.util.Text;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Moves items a player touches on the ground into an auto-pickup backpack in their inventory,
 * saving them through the storage worker and dropping back whatever doesn't fit.
 */
public final class AutoPickup {

    /** How long a player is skipped after a pickup that found nowhere to go. */
    private static final long PLAYER_RETRY_NANOS = TimeUnit.SECONDS.toNanos(1);

    /** How long a backpack is skipped after its save failed. */
    private static final long BACK_OFF_NANOS = TimeUnit.SECONDS.toNanos(30);

    private final Plugin plugin;
    private final Platform platform;
    private final BackPackItems items;
    private final BackPackRegistry registry;
    private final ContentsCodec<ItemStack> codec;
    private final SessionManager sessions;
    private final StorageWorker worker;
    private final Messages messages;

    /**
     * Whether auto-pickup applies where the player is; everywhere by default.
     */
    private volatile Predicate<Player> allowedHere = player -> true;

    /**
     * Backpacks with a picked up item being saved into them.
     */
    private final Set<UUID> stashing = ConcurrentHashMap.newKeySet();

    /**
     * Backpacks that had no room or were over the holder's limit, skipped until their session
     * closes.
     */
    private final Set<UUID> full = ConcurrentHashMap.newKeySet();

    /**
     * Backpacks whose save failed, with the time before which they are skipped.
     */
    private final Map<UUID, Long> backOff = new ConcurrentHashMap<>();

    /**
     * Items taken off the ground that have not yet been stored or put back.
     */
    private final Set<Taken> taken = ConcurrentHashMap.newKeySet();

    /**
     * An item taken off the ground, and where it was.
     */
    private static final class Taken {

        private final Location where;

        /**
         * What is owed back to the ground: the whole stack until settled, then only what wasn't
         * stored, or {@code null} for nothing.
         */
        private volatile ItemStack owed;

        /**
         * Whether the save has finished or failed.
         */
        private volatile boolean settled;

        private Taken(Location where, ItemStack owed) {
            this.where = where;
            this.owed = owed;
        }
    }

    AutoPickup(Plugin plugin, Platform platform, BackPackItems items, BackPackRegistry registry,
               SessionManager sessions, StorageWorker worker, ContentsCodec<ItemStack> codec,
               Messages messages) {
        this.plugin = plugin;
        this.platform = platform;
        this.items = items;
        this.registry = registry;
        this.sessions = sessions;
        this.worker = worker;
        this.codec = codec;
        this.messages = messages;
    }

    /**
     * Set where auto-pickup applies.
     *
     * <p>It is checked on every pickup attempt, so it has to be quick.
     */
    public void allowWhere(Predicate<Player> check) {
        this.allowedHere = check;
    }

    boolean isStashing(UUID id) {
        return this.stashing.contains(id);
    }

    /** Skip this player's pickups for a moment. */
    void pause(Player player) {
        this.playerRetry.put(player.getUniqueId(), System.nanoTime() + PLAYER_RETRY_NANOS);
    }

    /**
     * A backpack's session has closed, so it may be tried again.
     *
     * @see #full
     */
    void closed(UUID id) {
        this.full.remove(id);
        this.backOff.remove(id);
    }

    /** A player has left. */
    void quit(Player player) {
        this.playerRetry.remove(player.getUniqueId());
    }

    /**
     * Try to move a dropped item the player touched into one of their auto-pickup backpacks.
     */
    public void stash(Player player, Item ground) {
        if (this.closing || this.worker.isDown()) {
            return;
        }
        long now = System.nanoTime();
        Long retryAt = this.playerRetry.get(player.getUniqueId());
        // Comparing by subtraction keeps the check right even if nanoTime wraps. A negative
        // difference means the retry time is still ahead.
        if (retryAt != null && now - retryAt < 0) {
            return;
        }
        ItemStack stack = ground.getItemStack();
        // Backpacks are never stashed into backpacks, and items owned by another player are left
        // alone.
        if (this.items.isBackPack(stack) || !isFor(player, ground)) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        int slot;
        if (this.allowedHere.test(player)) {
            slot = slotFor(player, inventory, stack.getType(), now);
        } else {
            // Nothing to stash here, so nothing to scan the inventory for
            slot = -1;
        }
        if (slot < 0) {
            // With nowhere to go, the player is skipped for a second so repeated touches don't
            // rescan the inventory.
            this.playerRetry.put(player.getUniqueId(), now + PLAYER_RETRY_NANOS);
            return;
        }

        // The pickup event is fired only once a backpack has been found, so other plugins aren't
        // asked for touches that would go nowhere.
        if (!mayPickUp(player, ground)) {
            this.playerRetry.put(player.getUniqueId(), now + PLAYER_RETRY_NANOS);
            return;
        }

        // Read again, since the pickup event's listeners may have changed or removed the item
        stack = ground.getItemStack();
        // The slot is read again after the event, in case its listeners changed the inventory.
        ItemStack item = inventory.getItem(slot);
        BackPackType type = this.registry.of(item);
        UUID existing = this.items.idOf(item);
        // A backpack without an id gets a fresh one. It is written to the item only after every
        // check below passes.
        UUID id = existing != null ? existing : UUID.randomUUID();
        // Everything is checked again after the event. Reserving comes last, so a failed check
        // never leaves a reservation behind.
        if (!ground.isValid() || !isFor(player, ground) || stack.getAmount() <= 0
                || this.items.isBackPack(stack)
                || !accepts(player, item, type, Materials.keyOf(stack.getType())) || !this.sessions.reserve(id)) {
            this.playerRetry.put(player.getUniqueId(), now + PLAYER_RETRY_NANOS);
            return;
        }
        this.stashing.add(id);
        if (existing == null) {
            this.items.setId(item, id);
            // Write the item back so the new id reaches the inventory
            inventory.setItem(slot, item);
        }
        // The stack is cloned so what is owed can't change with the ground entity. It is recorded
        // in taken before the entity is removed, so putBackAll can still account for it.
        Taken pickedUp = new Taken(ground.getLocation(), stack.clone());
        this.taken.add(pickedUp);
        ground.remove();
        save(player, pickedUp, id, type);
    }

    /**
     * The first slot holding a backpack that takes the material and isn't full, backing off or in
     * use; -1 if there is none.
     */
    private int slotFor(Player player, PlayerInventory inventory, Material material, long now) {
        Key kind = Materials.keyOf(material);
        // Slots are tried in order and the first match wins.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!accepts(player, item, this.registry.of(item), kind)) {
                continue;
            }
            UUID id = this.items.idOf(item);
            // A backpack without an id has never been saved, so it can't be in full or backOff, or
            // be in use.
            if (id == null) {
                return slot;
            }
            Long notBefore = this.backOff.get(id);
            if (!this.full.contains(id) && (notBefore == null || now - notBefore >= 0)
                    && !this.sessions.isInUse(id)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Whether {@code item} is a single auto-pickup backpack, not an ender chest, that the player may
     * use, that takes {@code material} and isn't in the legacy format.
     */
    private boolean accepts(Player player, ItemStack item, BackPackType type, Key material) {
        return type != null && type.autoPickup() && !type.enderChest()
                && item.getAmount() == 1
                && type.allows(material) && Permissions.canUse(player, type)
                && this.items.legacyContentsOf(item) == null;
    }

    /**
     * Whether the item isn't meant for another player.
     */
    private static boolean isFor(Player player, Item ground) {
        UUID owner = ground.getOwner();
        return owner == null || owner.equals(player.getUniqueId());
    }

    /**
     * Whether the player may pick the item up, asking other plugins through an
     * {@link EntityPickupItemEvent}.
     */
    private static boolean mayPickUp(Player player, Item ground) {
        if (!player.getCanPickupItems()) {
            return false;
        }

        // A remaining count of 0 asks other plugins about taking the whole stack.
        EntityPickupItemEvent asked = new EntityPickupItemEvent(player, ground, 0);
        Bukkit.getPluginManager().callEvent(asked);
        return !asked.isCancelled();
    }

    /** Add the taken item to the backpack on the storage worker, settling it whether that works or not. */
    private void save(Player player, Taken pickedUp, UUID id, BackPackType type) {
        // The holder and limit are read here, on the caller's thread, not inside the worker task.
        BackPackStorage.Holder holder = SessionManager.holder(player);
        int limit = this.sessions.limitOf(player);
        ItemStack whole = pickedUp.owed;
        int amount = whole.getAmount();
        // The second callback settles with nothing stored and OTHER, so the whole stack is put
        // back and the backpack backs off for 30 seconds.
        this.worker.submit("add a picked up item to backpack " + id + " of " + player.getName(),
                storage -> {
            Stash.Result<ItemStack> added = Stash.add(this.worker, storage, this.codec, BukkitStacks.INSTANCE, id, type, holder, limit,
                    whole, amount);
            settle(player, pickedUp, id, type, added.stored(), added.contents(), added.shortfall());
        }, () -> settle(player, pickedUp, id, type, 0, null, Stash.Shortfall.OTHER));
    }

    /**
     * Record what the save stored: put the rest back on the ground, skip the backpack if it was full
     * or failed, and tell the player.
     */
    private void settle(Player player, Taken pickedUp, UUID id, BackPackType type, int stored, ItemStack[] saved,
            Stash.Shortfall shortfall) {
        // A taken item settles only once, so later calls change nothing.
        if (pickedUp.settled) {
            return;
        }
        ItemStack whole = pickedUp.owed;
        // For example, 64 owed with 40 stored leaves 24 to drop back. With 64 stored, rest stays
        // null.
        int left = whole.getAmount() - stored;
        ItemStack rest = null;
        if (left > 0) {
            rest = whole.clone();
            rest.setAmount(left);
        }
        // Only what wasn't stored is still owed
        pickedUp.owed = rest;
        // settled is written after owed, so a thread that sees settled also sees the reduced
        // amount.
        pickedUp.settled = true;
        // NO_ROOM and LIMIT skip the backpack until its session closes, while OTHER skips it for
        // 30 seconds.
        if (shortfall == Stash.Shortfall.NO_ROOM || shortfall == Stash.Shortfall.LIMIT) {
            this.full.add(id);
        } else if (shortfall == Stash.Shortfall.OTHER) {
            this.backOff.put(id, System.nanoTime() + BACK_OFF_NANOS);
        }
        // The reservation is released only after full and backOff are updated, so a new pickup
        // can't pick this backpack before it is marked.
        this.stashing.remove(id);
        this.sessions.unreserve(id);

        if (rest == null) {
            this.taken.remove(pickedUp);
        } else {
            // Drop what didn't fit back where it was taken
            this.sessions.handBack(() -> this.platform.runAt(pickedUp.where, () -> putBack(pickedUp)));
        }

        if (shortfall == Stash.Shortfall.LIMIT) {
            // The limit is read again for the message.
            int limit = this.sessions.limitOf(player);
            this.sessions.handBack(() -> this.platform.runFor(player,
                    () -> this.messages.send(player, MessageKey.LIMIT_REACHED, Integer.toString(limit))));
        }

        // This runs later on the player's thread, so the player may be offline by then.
        if (stored > 0) {
            Material material = whole.getType();
            this.sessions.handBack(() -> this.platform.runFor(player, () -> {
                if (player.isOnline()) {
                    this.sessions.showUsage(player, id, type, saved);
                    player.playSound(player.getLocation(), "minecraft:entity.item.pickup", 0.2f, 1.0f);
                    this.messages.sendActionBar(player, MessageKey.AUTO_PICKUP, Integer.toString(stored), Text.itemName(material.name()), type.displayName());
                }
            }));
        }
    }

    /**
     * Drop what is still owed back where it was taken, only once.
     */
    private void putBack(Taken pickedUp) {
        // Removing from taken is the once-only guard, since both settle and putBackAll can reach
        // this.
        if (!this.taken.remove(pickedUp) || pickedUp.owed == null) {
            // Already put back, or all of it was stored
            return;
        }
        ItemStack rest = pickedUp.owed;
        RuntimeException reason = null;
        try {
            // An invalid dropped entity falls through to the log with no exception attached.
            Item dropped = pickedUp.where.getWorld().dropItem(pickedUp.where, rest);
            if (dropped.isValid()) {
                // Keep it where it was instead of letting it fly off
                dropped.setVelocity(new Vector());
                return;
            }
        } catch (RuntimeException e) {
            reason = e;
        }
        this.plugin.getLogger().log(Level.SEVERE, "Could not put " + rest.getAmount() + " " + rest.getType()
                + " back at " + pickedUp.where + ", which no backpack had room for", reason);
    }

    /**
     * Set when shutting down; no more items are taken after it.
     */
    private volatile boolean closing;

    /** Stop taking items. */
    void close() {
        this.closing = true;
    }

    /**
     * Drop back everything still owed, and log any taken item whose save never settled.
     */
    void putBackAll() {
        // Unsettled items are only logged. Their owed amount is still the whole stack, and the
        // save may yet store some of it, so dropping it could duplicate items.
        for (Taken pickedUp : this.taken) {
            if (pickedUp.settled) {
                putBack(pickedUp);
            } else {
                this.plugin.getLogger().severe(pickedUp.owed.getAmount() + " " + pickedUp.owed.getType()
                        + " picked up at " + pickedUp.where + " may not have been saved in a backpack.");
            }
        }
        this.taken.clear();
        this.stashing.clear();
        this.full.clear();
        this.backOff.clear();
        this.playerRetry.clear();
    }

    /**
     * When each player may next be checked for a pickup.
     */
    private final Map<UUID, Long> playerRetry = new ConcurrentHashMap<>();
}
