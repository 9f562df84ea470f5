// Stand-in of the Paper server: an InventoryView, a top inventory over the player's own, with Bukkit's raw slot numbering.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInView implements InventoryView {
    private final Inventory top;
    private final StandInPlayer player;
    private String title;

    public StandInView(Inventory top, StandInPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title != null ? title : top instanceof StandInInventory s ? s.getTitle() : top.getType().getDefaultTitle();
    }

    /** Whether this is the player's own inventory view (crafting grid on top, armour and off hand shown). */
    private boolean own() {
        return top.getType() == InventoryType.CRAFTING || top.getType() == InventoryType.CREATIVE;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        } else if (item != null) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots())
            throw new IllegalArgumentException("Slot " + rawSlot + " greater than inventory slot count");
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int slot = rawSlot - top.getSize();
        if (slot < 0) return rawSlot;
        if (own()) {
            if (slot < 4) return 39 - slot;
            if (slot > 39) return slot;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public SlotType getSlotType(int slot) {
        if (slot == OUTSIDE || slot == -1) return SlotType.OUTSIDE;
        if (slot < top.getSize()) {
            return switch (top.getType()) {
                // Only workbench, crafting and furnace top slots are told apart here, and every
                // slot of any other top type is CONTAINER, unlike Bukkit, which also marks the
                // result, fuel and crafting slots of types such as brewing stands and anvils.
                case WORKBENCH, CRAFTING -> slot == 0 ? SlotType.RESULT : SlotType.CRAFTING;
                case FURNACE -> slot == 0 ? SlotType.CRAFTING : slot == 1 ? SlotType.FUEL : SlotType.RESULT;
                default -> SlotType.CONTAINER;
            };
        }
        if (own()) {
            if (slot < 9) return SlotType.ARMOR;
            if (slot > 35) return SlotType.QUICKBAR;
            return SlotType.CONTAINER;
        }
        return slot >= top.getSize() + 27 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    @Override
    public int countSlots() {
        return top.getSize() + (own() ? 41 : 36);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getOriginalTitle() {
        return top instanceof StandInInventory s ? s.getTitle() : title;
    }

    /** The raw slot showing slot `slot` of the player's own inventory in this view. */
    public int rawSlotOf(int slot) {
        for (int raw = top.getSize(); raw < countSlots(); raw++) {
            if (convertSlot(raw) == slot) return raw;
        }
        throw new IllegalArgumentException("Slot " + slot + " of the player's inventory is not shown in this view");
    }
}
