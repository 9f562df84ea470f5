/*
 * Tracks one open backpack session per player and moves contents between storage and a paged chest
 * view. Opening reserves the backpack id, records a pending load and submits the load to the
 * storage worker. The result comes back on the player's thread, where show checks that the load is
 * still current, decodes the data and opens the view. Clicks in the bottom control row sort,
 * deposit or turn pages after writing the shown page back into the session contents. Closing,
 * flushes after each worker refresh and shutdown encode the contents and hand them to the worker;
 * closing and shutdown also release the reservation.
 */
package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.Permissions;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.BukkitStacks;
import dev.ixnorio.backpacks.backpack.Contents;
import dev.ixnorio.backpacks.backpack.SlotView;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.menu.Button;
import dev.ixnorio.backpacks.menu.Paging;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.storage.StorageWorker;
import dev.ixnorio.backpacks.util.BukkitSlots;
import dev.ixnorio.backpacks.util.Inventories;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public final class SessionManager {

    private static final String UNSAVED_FOLDER = "unsaved";

    /**
     * How many times open retries on later ticks while auto pickup is holding the backpack.
     */
    private static final int OPEN_ATTEMPTS = 10;

    /**
     * Offsets of the sort and deposit buttons within the bottom control row, counted from the
     * row's first slot.
     */
    private static final int SORT_BUTTON = 3;
    private static final int DEPOSIT_BUTTON = 5;
    /**
     * The first main-inventory slot of a player inventory, after the hotbar.
     */
    private static final int HOTBAR_SLOTS = 9;
    /**
     * Used with HOTBAR_SLOTS to select the part of the player inventory that deposit works with.
     */
    private static final int MAIN_SLOTS = 27;

    /**
     * State of one open view. A null id marks the plain vanilla ender chest, which has no contents
     * or inventory here. It is tracked only so the player counts as busy and hears the close
     * sound.
     */
    public static final class Session {

        private final Player player;
        private final BackPackType type;
        private final UUID id;
        /**
         * Holds the whole backpack across all pages, while inventory shows only the current page
         * plus the control row.
         */
        private final ItemStack[] contents;
        private final Inventory inventory;
        private int page;
        private boolean viewing;
        private Runnable afterClose;
        /**
         * Arrays.hashCode of the bytes last loaded or saved; flush compares against it to skip
         * unchanged saves.
         */
        private int savedHash;

        private Session(Player player, BackPackType type, UUID id,
                        ItemStack[] contents, Inventory inventory) {
            this.player = player;
            this.type = type;
            this.id = id;
            this.contents = contents;
            this.inventory = inventory;
        }

        public BackPackType type() {
            return type;
        }

        public UUID id() {
            return id;
        }
    }

    private final Plugin plugin;
    private final Platform platform;
    private final BackPackItems items;
    private final StorageWorker worker;
    private final AutoPickup autoPickup;
    private final StorageRequests requests;
    private final BackPackRegistry registry;
    private final ContentsCodec<ItemStack> codec;
    private final Messages messages;
    private final Paging paging;

    private volatile Predicate<Player> allowedHere = player -> true;
    private volatile boolean limited;
    /**
     * Replacement ender chest type; null means the vanilla ender chest is used.
     */
    private volatile BackPackType enderChest;

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final Reservations reservations;

    public SessionManager(Plugin plugin, Platform platform, BackPackItems items,
                          BackPackRegistry registry, BackPackStorage storage,
                          ContentsCodec<ItemStack> codec, Messages messages) {
        this.registry = registry;
        this.plugin = plugin;
        this.platform = platform;
        this.items = items;
        this.codec = codec;
        this.messages = messages;
        this.paging = new Paging(items, messages);
        this.worker = new StorageWorker(storage, plugin.getLogger(),
                plugin.getDataFolder().toPath().resolve(UNSAVED_FOLDER));
        // The worker is built first because reservations, auto pickup and requests all share it.
        this.reservations = new Reservations(worker);
        // After each worker refresh, open backpacks are flushed so that storage sees their current
        // contents.
        worker.afterRefresh(this::flushOpen);
        this.autoPickup = new AutoPickup(plugin, platform, items, registry,
                this, worker, codec, messages);
        this.requests = new StorageRequests(platform, this, worker, messages);
    }

    public void allowUseWhere(Predicate<Player> check) {
        this.allowedHere = check;
    }

    public AutoPickup autoPickup() {
        return autoPickup;
    }

    public StorageRequests requests() {
        return requests;
    }

    boolean reserve(UUID id) {
        return reservations.reserve(id);
    }

    void unreserve(UUID id) {
        reservations.unreserve(id);
    }

    boolean isInUse(UUID id) {
        return reservations.isInUse(id);
    }

    public void limitBackPacks(boolean limit) {
        this.limited = limit;
    }

    public int limitOf(Player player) {
        // Integer.MAX_VALUE stands for no limit; load and Stash both treat it as "skip the holder
        // check".
        return limited ? Permissions.limitOf(player) : Integer.MAX_VALUE;
    }

    public void lose(UUID id) {
        worker.lose(id);
    }

    public Session get(Player player) {
        return sessions.get(player.getUniqueId());
    }

    /** How many backpacks are open right now. */
    public int open() {
        return sessions.size();
    }

    /**
     * A player counts as busy with an open session and also while a load is pending, so a second
     * open can't start in between.
     */
    public boolean isBusy(Player player) {
        return sessions.containsKey(player.getUniqueId())
                || reservations.isLoading(player.getUniqueId());
    }

    public void replaceEnderChest(int size, String title) {
        enderChest = size <= 0 ? null : BackPackType.enderChest(size, title);
    }

    public boolean replacesEnderChest() {
        return enderChest != null;
    }

    public void openEnderChest(Player player) {
        BackPackType type = enderChest;
        if (type == null || isBusy(player)) {
            return;
        }
        // Derives a name-based UUID from the player's UUID, so the same player always maps to the
        // same ender chest backpack.
        UUID id = UUID.nameUUIDFromBytes(
                ("BackPacksPlus:EnderChest:" + player.getUniqueId()).getBytes(StandardCharsets.UTF_8));
        // Returns quietly if the backpack is already reserved, unlike view, which tells the admin
        // it is already open.
        if (!reservations.reserve(id)) {
            return;
        }
        load(player, null, type, id, null, false, null);
    }

    /**
     * Runs a scheduling step and swallows a RuntimeException from it only when the plugin is no
     * longer enabled. While the plugin is enabled, the error is rethrown.
     */
    void handBack(Runnable schedule) {
        try {
            schedule.run();
        } catch (RuntimeException e) {
            if (plugin.isEnabled()) {
                throw e;
            }
        }
    }

    public BackPackType typeOf(String key) {
        // The key "EnderChest" selects the replacement ender chest type, which is null when no
        // replacement is set.
        return "EnderChest".equals(key) ? enderChest : registry.get(key);
    }

    /**
     * Returns false only for an unknown type key; true means the request was handled, even if
     * nothing opened. The view saves without a holder and runs afterClose one tick after closing.
     */
    public boolean view(Player admin, UUID id, String typeKey, Runnable afterClose) {
        BackPackType type = typeOf(typeKey);
        if (type == null) {
            return false;
        }
        if (isBusy(admin)) {
            return true;
        }
        if (!reservations.reserve(id)) {
            messages.send(admin, MessageKey.ALREADY_OPEN);
            return true;
        }
        load(admin, null, type, id, null, true, afterClose);
        return true;
    }

    public boolean openFrom(Player player, EquipmentSlot slot) {
        return openFrom(player, slot, OPEN_ATTEMPTS);
    }

    /**
     * Returns false when the slot does not hold exactly one backpack item, so the caller can treat
     * it as an ordinary item. Every other outcome, refusals included, returns true.
     */
    private boolean openFrom(Player player, EquipmentSlot slot, int attempts) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || item.getAmount() != 1 || !items.isBackPack(item)) {
            return false;
        }
        BackPackType type = registry.of(item);
        if (type == null || isBusy(player)) {
            return true;
        }
        if (!Permissions.canUse(player, type)) {
            messages.send(player, MessageKey.PERMISSION_USE);
            return true;
        }
        if (!allowedHere.test(player)) {
            messages.send(player, MessageKey.REGION_DENIED);
            return true;
        }
        open(player, slot, item, type, attempts);
        return true;
    }

    private void open(Player player, EquipmentSlot hand, ItemStack item, BackPackType type, int attempts) {
        // An ender chest type either goes to the replacement or opens the vanilla ender chest with
        // an id-less session.
        if (type.enderChest()) {
            if (replacesEnderChest()) {
                openEnderChest(player);
            } else if (player.openInventory(player.getEnderChest()) != null) {
                sessions.put(player.getUniqueId(), new Session(player, type, null, null, null));
                play(player, type.openSound());
            }
            return;
        }
        UUID existing = items.idOf(item);
        // An item without an id gets a fresh random one. The id is written to the item only after
        // the reservation succeeds.
        UUID id = existing != null ? existing : UUID.randomUUID();
        boolean stashing = autoPickup.isStashing(id);
        // If auto pickup held the backpack but has just let go, try reserving once more
        if (!reservations.reserve(id)
                && (!stashing || autoPickup.isStashing(id) || !reservations.reserve(id))) {
            // Only a backpack that auto pickup was holding is retried. Pickup is paused and open
            // runs again next tick with one attempt fewer, provided the same backpack is still in
            // that hand. Once attempts reach zero, or for any other holder, the player is told the
            // backpack is already open.
            if (attempts > 0 && stashing) {
                autoPickup.pause(player);
                platform.runNextTickFor(player, () -> {
                    if (id.equals(items.idOf(player.getInventory().getItem(hand)))) {
                        openFrom(player, hand, attempts - 1);
                    }
                });
            } else {
                messages.send(player, MessageKey.ALREADY_OPEN);
            }
            return;
        }
        if (existing == null) {
            items.setId(item, id);
            player.getInventory().setItem(hand, item);
        }
        // Legacy contents stored on the item go to the load; show removes them from the item only
        // after decoding succeeds.
        load(player, hand, type, id, items.legacyContentsOf(item), false, null);
    }

    private void load(Player player, EquipmentSlot slot, BackPackType type, UUID id, String legacy,
                      boolean viewing, Runnable afterClose) {
        // A player who has since quit or relogged gets nothing, and the reservation taken by the
        // caller is freed.
        if (isGone(player)) {
            release(id);
            return;
        }
        // Recorded before submitting, so isBusy holds and quit or refuse can cancel exactly this
        // load.
        reservations.startLoading(player.getUniqueId(), id);
        BackPackStorage.Holder holder = holder(player);
        // The backpack limit applies only when opening from a held item; ender chest and admin
        // views pass no limit.
        int limit = slot != null && !viewing ? limitOf(player) : Integer.MAX_VALUE;
        // Storage work runs on the worker. A refusal or a loaded result is handed back to the
        // player's thread, and a failed task is reported as a storage error.
        worker.submit("load backpack " + id + " for " + player.getName(), storage -> {
                    switch (Loads.load(worker, storage, id, type.key(), holder, limit, legacy)) {
                        case Loads.Refused refused -> refuse(player, id, refused.reason(), refused.replacements());
                        case Loads.Loaded loaded -> handBack(() ->
                                platform.runFor(player, () -> show(player, slot, type, id, loaded.data(), viewing, afterClose)));
                    }
                },
                () -> refuse(player, id, MessageKey.STORAGE_ERROR));
    }

    private void refuse(Player player, UUID id, MessageKey reason,
                        String... replacements) {
        // cancelLoading succeeds only while this load is still the pending one, and it also
        // releases the reservation. So a load that was already ended or cancelled sends no message
        // and frees nothing twice.
        handBack(() -> platform.runFor(player, () -> {
            if (!isGone(player) && cancelLoading(player.getUniqueId(), id)) {
                messages.send(player, reason, replacements);
            }
        }));
    }

    private void show(Player player, EquipmentSlot slot, BackPackType type, UUID id, byte[] data,
                      boolean viewing, Runnable afterClose) {
        UUID playerId = player.getUniqueId();
        // endLoading fails when quit or refuse already cancelled this load; they have then
        // released the reservation themselves.
        if (isGone(player) || !reservations.endLoading(playerId, id)) {
            return;
        }
        ItemStack held = slot == null ? null : player.getInventory().getItem(slot);
        // The backpack must still be in the same hand. If the player moved it away meanwhile,
        // nothing is shown and the reservation is freed.
        if (!player.isOnline() || (slot != null && !id.equals(items.idOf(held)))) {
            release(id);
            return;
        }

        ItemStack[] stored;
        try {
            stored = data == null ? new ItemStack[0] : codec.decode(data);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not read backpack " + id + " of " + player.getName(), e);
            messages.send(player, MessageKey.STORAGE_ERROR);
            release(id);
            return;
        }
        // Legacy contents are removed from the item only now, after the data decoded, and the item
        // is written back to the hand.
        if (held != null && items.legacyContentsOf(held) != null) {
            items.removeLegacyContents(held);
            player.getInventory().setItem(slot, held);
        }
        // Stored items at or beyond kept stay out of the session and are dropped at the player
        // below.
        int kept = Pages.kept(type, stored.length, viewing);
        Session session = new Session(player, type, id, Arrays.copyOf(stored, kept),
                Bukkit.createInventory(null, Pages.shown(type), type.title()));
        session.viewing = viewing;
        session.afterClose = afterClose;
        // With no stored data this is Arrays.hashCode(null), which is 0.
        session.savedHash = Arrays.hashCode(data);
        render(player, session);
        // If the view doesn't open, the session is never registered and the reservation is
        // released.
        if (player.openInventory(session.inventory) == null) {
            release(id);
            return;
        }
        sessions.put(playerId, session);
        play(player, type.openSound());
        // This branch runs only for a replacement ender chest opened with no stored data (no slot,
        // not viewing). It takes over the vanilla ender chest: the items are copied in up to the
        // session size, the vanilla chest is cleared and the result is saved at once.
        if (slot == null && !viewing && data == null) {
            Inventory normal = player.getEnderChest();
            ItemStack[] moved = normal.getContents();
            System.arraycopy(moved, 0, session.contents, 0,
                    Math.min(moved.length, session.contents.length));
            normal.clear();
            render(player, session);
            save(session, codec.encode(session.contents));
        }
        boolean dropped = false;
        for (int i = kept; i < stored.length; i++) {
            if (stored[i] != null) {
                Inventories.drop(player, stored[i]);
                dropped = true;
            }
        }
        // Saved right away so that the stored data no longer holds the items just dropped.
        if (dropped) {
            save(session, codec.encode(session.contents));
        }
    }

    public void clickControl(Player player, int slot) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || session.id() == null) {
            return;
        }
        // Turns the clicked slot into an offset within the control row. For example, with
        // pageSlots 45, slot 48 gives offset 3, the sort button.
        int button = slot - pageSlots(session);
        if (button == SORT_BUTTON) {
            collect(session);
            Contents.sort(BukkitStacks.INSTANCE, session.contents);
        } else if (button == DEPOSIT_BUTTON) {
            collect(session);
            deposit(player, session);
        } else {
            // Any other offset goes to Pages.turn; if the page stays the same, nothing is
            // collected or redrawn.
            int target = Pages.turn(session.type, session.page, button);
            if (target == session.page) {
                return;
            }
            // The shown page is collected into contents before switching; otherwise edits made on
            // it would be lost.
            collect(session);
            session.page = target;
        }
        render(player, session);
    }

    private static int pageSlots(Session session) {
        return session.inventory.getSize() - Pages.ROW;
    }

    /**
     * Rebuilds the view from session.contents: the current page into the upper slots, then filler,
     * the sort and deposit buttons, and paging only when the type has more than one page.
     */
    private void render(Player player, Session session) {
        Inventory inventory = session.inventory;
        int pageSlots = pageSlots(session);
        Pages.show(session.type, session.contents, session.page, screen(session), items.filler());
        paging.fill(inventory, pageSlots);
        inventory.setItem(pageSlots + SORT_BUTTON, items.button(Button.SORT, messages.get(player, MessageKey.BUTTON_SORT)));
        inventory.setItem(pageSlots + DEPOSIT_BUTTON, items.button(Button.DEPOSIT, messages.get(player, MessageKey.BUTTON_DEPOSIT)));
        int pages = session.type.pages();
        if (pages > 1) {
            paging.draw(inventory, pageSlots, player, session.page, pages);
        }
    }

    /**
     * Copies what the player changed on the shown page back into session.contents and returns what
     * Pages.collect returns.
     */
    private static ItemStack[] collect(Session session) {
        return Pages.collect(session.type, session.contents, session.page, screen(session));
    }

    private static SlotView<ItemStack> screen(Session session) {
        return new BukkitSlots(session.inventory, 0, pageSlots(session));
    }

    private void deposit(Player player, Session session) {
        // Only the first type.size() entries are passed to Contents.deposit. They go with the main
        // player inventory slots, the type's allows check and the backpack test.
        List<ItemStack> contents = Arrays.asList(session.contents)
                .subList(0, session.type.size());
        Contents.deposit(BukkitStacks.INSTANCE, contents,
                new BukkitSlots(player.getInventory(), HOTBAR_SLOTS, MAIN_SLOTS),
                session.type::allows, items::isBackPack);
    }

    public void close(Player player) {
        // Removing first means a second close for the same player finds no session and does
        // nothing.
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        play(player, session.type.closeSound());
        if (session.id() == null) {
            return;
        }
        finish(session);
        if (session.afterClose != null) {
            platform.runNextTickFor(player, session.afterClose);
        }
    }

    /**
     * The reservation is released in every case, even when encoding or saving throws; storage then
     * keeps the last saved copy.
     */
    private void finish(Session session) {
        Player player = session.player;
        try {
            ItemStack[] contents = collect(session);
            // Encoding may drop unsaveable items at the player and clear them from contents, so
            // the usage shown and the save below match what is kept.
            byte[] data = encodeForGood(session, contents);
            showUsage(player, session.id(), session.type, contents);
            autoPickup.closed(session.id());
            save(session, data);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save backpack "
                    + session.id() + " of " + player.getName()
                    + "; it stays as it was last saved", e);
        } finally {
            release(session.id());
        }
    }

    private byte[] encodeForGood(Session session, ItemStack[] contents) {
        return Saves.encodeForGood(codec, BukkitStacks.INSTANCE, contents,
                e -> plugin.getLogger().log(Level.SEVERE, "Backpack "
                        + session.id() + " of " + session.player.getName()
                        + " holds something that can't be saved, which is dropped at them", e),
                item -> Inventories.drop(session.player, item));
    }

    private void save(Session session, byte[] data) {
        session.savedHash = Arrays.hashCode(data);
        worker.save(session.id(), session.type.key(),
                session.viewing ? null : holder(session.player), data);
    }

    /**
     * Registered as the worker's after-refresh hook. Each flush is scheduled on its player's
     * thread, and vanilla ender chest sessions, which have no id, are skipped.
     */
    private void flushOpen() {
        for (Session session : sessions.values()) {
            if (session.id() != null) {
                handBack(() -> platform.runFor(session.player, () -> flush(session)));
            }
        }
    }

    private void flush(Session session) {
        // Skips a session that was closed or replaced after the flush was scheduled.
        if (sessions.get(session.player.getUniqueId()) != session) {
            return;
        }
        byte[] data;
        try {
            data = codec.encode(collect(session));
        } catch (RuntimeException e) {
            return;
        }
        // Saves only when the encoded bytes hash differently from the last saved data.
        if (Arrays.hashCode(data) != session.savedHash) {
            save(session, data);
        }
    }

    private void release(UUID id) {
        reservations.release(id);
    }

    public void quit(Player player) {
        autoPickup.quit(player);
        // Only a pending load is handled here; cancelling it frees the reservation, and show then
        // ignores the result.
        UUID id = reservations.loadingFor(player.getUniqueId());
        if (id != null) {
            cancelLoading(player.getUniqueId(), id);
        }
    }

    public void shutdown() {
        autoPickup.close();
        // Each open backpack of an online player is saved and its view closed first, so those
        // saves are queued before worker.shutdown.
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && session.id() != null) {
                finish(session);
                sessions.remove(entry.getKey());
                try {
                    player.closeInventory();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING,
                            "Could not close the backpack of " + player.getName(), e);
                }
            }
        }
        sessions.clear();
        reservations.clear();
        if (!worker.shutdown()) {
            plugin.getLogger().severe("Storage did not finish saving; some backpacks may not be saved.");
        }
        // Items held by auto pickup are put back only after storage has shut down.
        autoPickup.putBackAll();
    }

    private static boolean isGone(Player player) {
        // Compares the Player instance itself, so a reference from before a quit or relog counts
        // as gone.
        return Bukkit.getPlayer(player.getUniqueId()) != player;
    }

    private boolean cancelLoading(UUID playerId, UUID id) {
        return reservations.cancelLoading(playerId, id);
    }

    void showUsage(Player player, UUID id, BackPackType type, ItemStack[] contents) {
        PlayerInventory inventory = player.getInventory();
        // Updates only the first inventory item carrying this backpack's id, then writes it back
        // so the change shows.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (id.equals(items.idOf(item))) {
                items.showUsage(item, type, Contents.used(BukkitStacks.INSTANCE, contents));
                inventory.setItem(slot, item);
                return;
            }
        }
    }

    private static void play(Player player, String sound) {
        if (sound != null) {
            player.getWorld().playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    static BackPackStorage.Holder holder(Player player) {
        return new BackPackStorage.Holder(player.getUniqueId(), player.getName());
    }
}
