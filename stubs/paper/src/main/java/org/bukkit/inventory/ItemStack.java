// Stand-in of the Paper API: org.bukkit.inventory.ItemStack, a type, an amount and a meta, serialisable as in Bukkit.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    /** The data version Minecraft 1.21.4 writes. */
    private static final int DATA_VERSION = 4189;

    static {
        StandInItemMeta.register();
    }

    private Material type = Material.AIR;
    private int amount;
    private StandInItemMeta meta;

    protected ItemStack() {
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        if (stack.hasItemMeta()) setItemMeta(stack.getItemMeta());
    }

    public static ItemStack empty() {
        return new ItemStack();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        if (meta != null && StandInItemMeta.forType(type) == null) meta = null;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A copy of the meta, a fresh one when none is set, null for air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInItemMeta.forType(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        // Only air is refused here, and any other meta is taken as a StandInItemMeta; Bukkit also
        // returns false when the meta does not suit the item's type.
        if (type.isAir()) return false;
        StandInItemMeta copy = ((StandInItemMeta) itemMeta).clone();
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.getType() && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 31 + type.name().hashCode();
        hash = hash * 31 + amount;
        return hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Always writes this fixed data version; Bukkit writes the data version of the running
        // server.
        map.put("v", DATA_VERSION);
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.clone());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        // The v entry is not read, so no data-version or legacy-name conversion takes place;
        // Bukkit uses it to upgrade older serialised stacks.
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown item type " + args.get("type"));
        int amount = args.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack result = new ItemStack(type, amount);
        if (args.get("meta") instanceof ItemMeta meta) result.setItemMeta(meta);
        return result;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
