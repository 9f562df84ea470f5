// Stand-in of the Paper server: what a player does (clicks, drags, drops, swapping hands, right clicks), firing the events
// as the server builds them and, unless cancelled, doing what vanilla does; and the player files kept across restarts.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.bukkit.Bukkit;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

final class Actions {
    private Actions() {
    }

    private static <E extends Event> E fire(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.isEmpty();
    }

    private static ItemStack copy(ItemStack item, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** A click on a raw slot of the open view (-999 outside); key: the hotbar button of NUMBER_KEY (40 for SWAP_OFFHAND). */
    static InventoryClickEvent click(StandInPlayer player, int raw, ClickType click, int key) {
        InventoryView view = player.getOpenInventory();
        SlotType type = view.getSlotType(raw);
        if (type == SlotType.RESULT && Crafting.take(player, click) instanceof InventoryClickEvent craft) return craft;
        ItemStack current = type == SlotType.OUTSIDE ? null : view.getItem(raw);
        ItemStack cursor = empty(player.getItemOnCursor()) ? null : player.getItemOnCursor().clone();
        if (click == ClickType.SWAP_OFFHAND) key = StandInPlayerInventory.OFF_HAND;
        InventoryAction action = action(view, raw, click, current, cursor, key);
        InventoryClickEvent event = fire(click == ClickType.NUMBER_KEY || click == ClickType.SWAP_OFFHAND
                ? new InventoryClickEvent(view, type, raw, click, action, key) : new InventoryClickEvent(view, type, raw, click, action));
        if (event.isCancelled() || player.getOpenInventory() != view) return event;
        current = empty(current) ? null : current.clone();
        int max = current == null ? 0 : Math.min(current.getMaxStackSize(), view.getInventory(raw).getMaxStackSize());
        switch (action) {
            case PICKUP_ALL -> set(view, raw, null, player, current);
            case PICKUP_HALF -> set(view, raw, copy(current, current.getAmount() / 2), player, copy(current, (current.getAmount() + 1) / 2));
            case PLACE_ALL -> set(view, raw, copy(cursor, cursor.getAmount() + (current == null ? 0 : current.getAmount())), player, null);
            case PLACE_SOME -> set(view, raw, copy(current, max), player, copy(cursor, cursor.getAmount() - max + current.getAmount()));
            case PLACE_ONE -> set(view, raw, copy(cursor, 1 + (current == null ? 0 : current.getAmount())), player, copy(cursor, cursor.getAmount() - 1));
            case SWAP_WITH_CURSOR -> set(view, raw, cursor, player, current);
            case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
                int n = action == InventoryAction.DROP_ALL_CURSOR ? cursor.getAmount() : 1;
                player.setItemOnCursor(copy(cursor, cursor.getAmount() - n));
                if (drop(player, copy(cursor, n)) == null) player.setItemOnCursor(cursor);
            }
            case DROP_ALL_SLOT, DROP_ONE_SLOT -> {
                int n = action == InventoryAction.DROP_ALL_SLOT ? current.getAmount() : 1;
                view.setItem(raw, copy(current, current.getAmount() - n));
                if (drop(player, copy(current, n)) == null) view.setItem(raw, current);
            }
            case HOTBAR_SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(key);
                player.getInventory().setItem(key, current);
                view.setItem(raw, hotbar);
            }
            case MOVE_TO_OTHER_INVENTORY -> view.setItem(raw, move(view, raw, current));
            default -> {
            }
        }
        return event;
    }

    private static void set(InventoryView view, int raw, ItemStack slot, StandInPlayer player, ItemStack cursor) {
        view.setItem(raw, slot);
        player.setItemOnCursor(cursor);
    }

    /** The action the server works out for a click, as its packet handler does. */
    private static InventoryAction action(InventoryView view, int raw, ClickType click, ItemStack current, ItemStack cursor, int key) {
        if (raw == InventoryView.OUTSIDE) {
            if (cursor == null) return InventoryAction.NOTHING;
            return click.isLeftClick() ? InventoryAction.DROP_ALL_CURSOR : click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.NOTHING;
        }
        boolean has = !empty(current);
        switch (click) {
            case NUMBER_KEY, SWAP_OFFHAND -> {
                ItemStack hotbar = view.getPlayer().getInventory().getItem(key);
                return has || !empty(hotbar) ? fits(view, raw, hotbar) ? InventoryAction.HOTBAR_SWAP : InventoryAction.NOTHING : InventoryAction.NOTHING;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                return has ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            }
            case DROP, CONTROL_DROP -> {
                return !has ? InventoryAction.NOTHING : click == ClickType.DROP ? InventoryAction.DROP_ONE_SLOT : InventoryAction.DROP_ALL_SLOT;
            }
            case LEFT, RIGHT -> {
                boolean left = click == ClickType.LEFT;
                if (!has) return cursor == null ? InventoryAction.NOTHING
                        : !fits(view, raw, cursor) ? InventoryAction.NOTHING : left ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                if (cursor == null) return left ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                if (!fits(view, raw, cursor)) return InventoryAction.NOTHING;
                if (!current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
                int room = Math.min(current.getMaxStackSize(), view.getInventory(raw).getMaxStackSize()) - current.getAmount();
                if (room <= 0) return InventoryAction.NOTHING;
                return !left ? InventoryAction.PLACE_ONE : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            }
            // Double clicks, middle clicks and other click types come out UNKNOWN here and change
            // nothing, whereas the server works out actions such as COLLECT_TO_CURSOR or
            // CLONE_STACK for them.
            default -> {
                return InventoryAction.UNKNOWN;
            }
        }
    }

    /** Whether the slot takes the item: an armour slot of the player's own view only takes what is worn there. */
    private static boolean fits(InventoryView view, int raw, ItemStack item) {
        if (empty(item) || view.getSlotType(raw) != SlotType.ARMOR) return true;
        return armourSlot(item) == switch (view.convertSlot(raw)) {
            case StandInPlayerInventory.HELMET -> EquipmentSlot.HEAD;
            case StandInPlayerInventory.CHESTPLATE -> EquipmentSlot.CHEST;
            case StandInPlayerInventory.LEGGINGS -> EquipmentSlot.LEGS;
            default -> EquipmentSlot.FEET;
        };
    }

    private static EquipmentSlot armourSlot(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasEquippable() ? meta.getEquippable().getSlot() : item.getType().getEquipmentSlot();
    }

    /** Shift click: moves the stack to the other part of the view, as vanilla does; returns what stays in the slot. */
    private static ItemStack move(InventoryView view, int raw, ItemStack stack) {
        int top = view.getTopInventory().getSize(), all = view.countSlots();
        boolean own = view.getType() == InventoryType.CRAFTING;
        List<Integer> targets = new ArrayList<>();
        if (!own) {
            targets.addAll(raw < top ? IntStream.range(top, all).map(i -> all - 1 - i + top).boxed().toList() : IntStream.range(0, top).boxed().toList());
        } else {
            EquipmentSlot worn = armourSlot(stack);
            int armour = switch (worn) {
                case HEAD -> 5;
                case CHEST -> 6;
                case LEGS -> 7;
                case FEET -> 8;
                default -> -1;
            };
            if (raw >= 9 && armour > 0 && empty(view.getItem(armour))) targets.add(armour);
            else if (raw < 9) targets.addAll(IntStream.range(9, 45).boxed().toList());
            else targets.addAll(raw < 36 ? IntStream.range(36, 45).boxed().toList() : IntStream.range(9, 36).boxed().toList());
        }
        ItemStack rest = stack.clone();
        for (boolean merging : new boolean[] {true, false}) {
            for (int target : targets) {
                if (rest.getAmount() <= 0) return null;
                ItemStack there = view.getItem(target);
                int max = Math.min(rest.getMaxStackSize(), view.getInventory(target).getMaxStackSize());
                if (merging ? !empty(there) && there.isSimilar(rest) && there.getAmount() < max : empty(there)) {
                    int moved = Math.min(max - (empty(there) ? 0 : there.getAmount()), rest.getAmount());
                    view.setItem(target, copy(rest, moved + (empty(there) ? 0 : there.getAmount())));
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
        }
        return rest.getAmount() > 0 ? rest : null;
    }

    /** Drags the cursor over raw slots: `added` is what each slot gets; the rest stays on the cursor. */
    static InventoryDragEvent drag(StandInPlayer player, Map<Integer, ItemStack> added, boolean right) {
        InventoryView view = player.getOpenInventory();
        ItemStack old = player.getItemOnCursor().clone();
        if (empty(old)) throw new IllegalStateException("Nothing on the cursor to drag");
        Map<Integer, ItemStack> after = new HashMap<>();
        int placed = 0;
        for (Map.Entry<Integer, ItemStack> e : added.entrySet()) {
            ItemStack there = view.getItem(e.getKey());
            placed += e.getValue().getAmount();
            after.put(e.getKey(), copy(e.getValue(), e.getValue().getAmount() + (empty(there) ? 0 : there.getAmount())));
        }
        InventoryDragEvent event = fire(new InventoryDragEvent(view, copy(old, old.getAmount() - placed), old, right, after));
        if (!event.isCancelled()) {
            after.forEach(view::setItem);
            player.setItemOnCursor(event.getCursor());
        }
        return event;
    }

    /** The player throws a stack: PlayerDropItemEvent with the new item entity; null (and no entity) when cancelled. */
    static StandInItem drop(StandInPlayer player, ItemStack stack) {
        StandInItem item = new StandInItem(player.getLocation().add(0, 1.3, 0), stack, 40);
        item.setThrower(player.getUniqueId());
        if (fire(new PlayerDropItemEvent(player, item)).isCancelled()) return null;
        ((StandInWorld) player.getWorld()).addEntity(item);
        return item;
    }

    /** Q (or ctrl Q) with no inventory open: throws one (or all) of the main-hand stack; it stays in the hand when cancelled. */
    static StandInItem dropHand(StandInPlayer player, boolean all) {
        ItemStack hand = player.getInventory().getItemInMainHand().clone();
        if (empty(hand)) return null;
        int n = all ? hand.getAmount() : 1;
        player.getInventory().setItemInMainHand(copy(hand, hand.getAmount() - n));
        StandInItem item = drop(player, copy(hand, n));
        if (item == null) player.getInventory().setItemInMainHand(hand);
        return item;
    }

    static PlayerSwapHandItemsEvent swapHands(StandInPlayer player) {
        ItemStack main = player.getInventory().getItemInMainHand().clone(), off = player.getInventory().getItemInOffHand().clone();
        PlayerSwapHandItemsEvent event = fire(new PlayerSwapHandItemsEvent(player, off, main));
        if (!event.isCancelled()) {
            player.getInventory().setItemInMainHand(event.getMainHandItem());
            player.getInventory().setItemInOffHand(event.getOffHandItem());
        }
        return event;
    }

    /** Right click in the air with the item in that hand (as the server sends it: the block use denied). */
    static PlayerInteractEvent rightClick(StandInPlayer player, EquipmentSlot hand) {
        // Only the event fires here, and nothing follows from its outcome, whereas the server goes
        // on to use the held item unless the event denies item use.
        ItemStack item = player.getInventory().getItem(hand);
        return fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, empty(item) ? null : item, null, BlockFace.SELF, hand));
    }

    /** The player's file in the server folder: world/playerdata/<uuid>.dat. */
    private static Path file(StandInPlayer player) {
        return ((StandInServer) player.getServer()).folder().resolve("world/playerdata/" + player.getUniqueId() + ".dat");
    }

    /** Writes inventory, ender chest, held slot, persistent data, locale, op and dead-ness, as the server saves a player. */
    @SuppressWarnings("deprecation")
    static void save(StandInPlayer player) {
        try {
            Files.createDirectories(file(player).getParent());
            // The file holds Java-serialised objects that only load below reads back, not the NBT
            // data the server keeps at this path.
            try (OutputStream out = Files.newOutputStream(file(player)); BukkitObjectOutputStream data = new BukkitObjectOutputStream(out)) {
                data.writeObject(new ArrayList<>(Arrays.asList(player.getInventory().getContents())));
                data.writeObject(new ArrayList<>(Arrays.asList(player.getEnderChest().getContents())));
                data.writeObject(new HashMap<>(player.data.serialize()));
                data.writeObject(new Object[] {player.getInventory().getHeldItemSlot(), player.getLocale(), player.op, player.dead});
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not save player " + player.getName(), e);
        }
    }

    /** Reads the player's file, if any, into the joining player. */
    @SuppressWarnings({"unchecked", "deprecation"})
    static void load(StandInPlayer player) {
        if (!Files.exists(file(player))) return;
        try (InputStream in = Files.newInputStream(file(player)); BukkitObjectInputStream data = new BukkitObjectInputStream(in)) {
            player.getInventory().setContents(((List<ItemStack>) data.readObject()).toArray(new ItemStack[0]));
            player.getEnderChest().setContents(((List<ItemStack>) data.readObject()).toArray(new ItemStack[0]));
            player.data = StandInDataContainer.deserialize((Map<?, ?>) data.readObject());
            Object[] rest = (Object[]) data.readObject();
            player.getInventory().setHeldItemSlot((Integer) rest[0]);
            player.setLocale((String) rest[1]);
            player.op = (Boolean) rest[2];
            player.dead = (Boolean) rest[3];
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read player " + player.getName(), e);
        }
    }
}
