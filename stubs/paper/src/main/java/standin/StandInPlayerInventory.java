// Stand-in of the Paper server: a player's inventory (0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off hand).
package standin;

import java.util.Arrays;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps a player's 41 slots in one array: 0-35 are storage, 36-39 hold armour from boots up to
 * helmet, and 40 is the off hand. Equipment slots resolve through slotOf, with the main hand
 * following the held hotbar index (0-8). That index is checked on set and starts at 0.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int held;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, null);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, BOOTS, HELMET + 1);
    }

    @Override
    public void setArmorContents(ItemStack[] armour) {
        if (armour.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + armour.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < armour.length ? armour[i] : null);
    }

    @Override
    public ItemStack[] getExtraContents() {
        return new ItemStack[] {items[OFF_HAND]};
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    /** The slot number of an equipment slot. */
    public int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            default -> throw new IllegalArgumentException("Not implemented. This is a bug");
        };
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot), item);
    }

    /** As on Paper: an empty slot reads as air, never null. */
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slotOf(slot));
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        held = slot;
    }
}
