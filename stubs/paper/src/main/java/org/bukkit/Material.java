// Stand-in of the Paper API: org.bukkit.Material, a small table of items and blocks with the item, air, stack and equipment-slot facts.
package org.bukkit;


import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.inventory.EquipmentSlot;

public enum Material implements Keyed {
    // air: AIR has an item form, the other airs do not
    AIR("iab"), CAVE_AIR("a"), VOID_AIR("a"),
    // blocks that are items
    STONE("b"), COBBLESTONE("b"), DIRT("b"), GRASS_BLOCK("b"), SAND("b"), GRAVEL("b"), GLASS("b"), OBSIDIAN("b"), TNT("b"), BEDROCK("b"),
    OAK_LOG("b"), SPRUCE_LOG("b"), BIRCH_LOG("b"), OAK_PLANKS("b"), SPRUCE_PLANKS("b"), BIRCH_PLANKS("b"),
    WHITE_WOOL("b"), RED_WOOL("b"), BLACK_WOOL("b"), BROWN_WOOL("b"),
    CHEST("b"), TRAPPED_CHEST("b"), ENDER_CHEST("b"), BARREL("b"), CRAFTING_TABLE("b"), SMITHING_TABLE("b"), FURNACE("b"), HOPPER("b"),
    CRAFTER("b"), DISPENSER("b"), DROPPER("b"), BARRIER("b"), GRAY_STAINED_GLASS_PANE("b"), BLACK_STAINED_GLASS_PANE("b"),
    WHITE_STAINED_GLASS_PANE("b"), LIME_STAINED_GLASS_PANE("b"), RED_STAINED_GLASS_PANE("b"), COAL_BLOCK("b"), DIAMOND_BLOCK("b"),
    SHULKER_BOX("b", 1), PLAYER_HEAD("b", 64, EquipmentSlot.HEAD), CARVED_PUMPKIN("b", 64, EquipmentSlot.HEAD),
    // blocks with no item form
    WATER(""), LAVA(""), FIRE(""), REDSTONE_WIRE(""), WALL_TORCH(""), PLAYER_WALL_HEAD(""), MOVING_PISTON(""),
    // items
    STICK("i"), STRING("i"), LEATHER("i"), RABBIT_HIDE("i"), PAPER("i"), BOOK("i"), ARROW("i"), FEATHER("i"), DIAMOND("i"), EMERALD("i"),
    IRON_INGOT("i"), GOLD_INGOT("i"), NETHERITE_INGOT("i"), COAL("i"), CHARCOAL("i"), REDSTONE("i"), SLIME_BALL("i"), NETHER_STAR("i"),
    BLAZE_ROD("i"), APPLE("i"), BREAD("i"), COOKED_BEEF("i"), COMPASS("i"), CLOCK("i"), NAME_TAG("i"), SHULKER_SHELL("i"),
    ENDER_PEARL("i", 16), EGG("i", 16), SNOWBALL("i", 16), BUCKET("i", 16), WATER_BUCKET("i", 1), LAVA_BUCKET("i", 1),
    BUNDLE("i", 1), TOTEM_OF_UNDYING("i", 1), DIAMOND_SWORD("i", 1), IRON_SWORD("i", 1), IRON_PICKAXE("i", 1), BOW("i", 1),
    SHIELD("i", 1, EquipmentSlot.OFF_HAND), ELYTRA("i", 1, EquipmentSlot.CHEST), TURTLE_HELMET("i", 1, EquipmentSlot.HEAD),
    LEATHER_HELMET("i", 1, EquipmentSlot.HEAD), LEATHER_CHESTPLATE("i", 1, EquipmentSlot.CHEST), LEATHER_LEGGINGS("i", 1, EquipmentSlot.LEGS), LEATHER_BOOTS("i", 1, EquipmentSlot.FEET),
    IRON_HELMET("i", 1, EquipmentSlot.HEAD), IRON_CHESTPLATE("i", 1, EquipmentSlot.CHEST), IRON_LEGGINGS("i", 1, EquipmentSlot.LEGS), IRON_BOOTS("i", 1, EquipmentSlot.FEET),
    DIAMOND_CHESTPLATE("i", 1, EquipmentSlot.CHEST), NETHERITE_CHESTPLATE("i", 1, EquipmentSlot.CHEST),
    // legacy names the API still lists
    LEGACY_AIR("lia"), LEGACY_STONE("lib");

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final String flags;
    private final int maxStack;
    private final EquipmentSlot slot;
    private NamespacedKey key;

    /** flags: i an item, b a block with an item form, a air, l legacy; blocks without any are not items. */
    Material(String flags) {
        this(flags, 64);
    }

    Material(String flags, int maxStack) {
        this(flags, maxStack, flags.matches(".*[ib].*") ? EquipmentSlot.HAND : null);
    }

    Material(String flags, int maxStack, EquipmentSlot slot) {
        this.flags = flags.contains("b") ? flags + "i" : flags;
        this.maxStack = maxStack;
        this.slot = slot;
    }

    public boolean isItem() {
        return flags.contains("i");
    }

    public boolean isBlock() {
        return !flags.contains("i") || flags.contains("b");
    }

    public boolean isAir() {
        return flags.contains("a");
    }

    public boolean isLegacy() {
        return flags.contains("l");
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return 0;
    }

    /** The slot an item of this material is worn in (HAND for most); a material without item form throws. */
    public EquipmentSlot getEquipmentSlot() {
        if (slot == null) throw new IllegalArgumentException(this + " isn't an item");
        return slot;
    }

    @Override
    public NamespacedKey getKey() {
        if (isLegacy()) throw new IllegalArgumentException("Cannot get key of Legacy Material");
        if (key == null) key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        return key;
    }

    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }

    /** The material by name or key, ignoring case, spaces and a minecraft: prefix. */
    public static Material matchMaterial(String name) {
        String filtered = name;
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
