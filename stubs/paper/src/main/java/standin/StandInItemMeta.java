// Stand-in of the Paper server: the ItemMeta of every item (Skull for player heads), with its components and persistent data.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;

/**
 * Keeps only the name, lore, custom model data, item model, glint, stack size, equippable,
 * persistent data and a head's profile; the server's item meta also holds enchantments, item
 * flags, attribute modifiers and other components.
 */
public class StandInItemMeta implements ItemMeta {
    /** § codes with hex colours, as the server turns legacy text into components and back. */
    public static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    static {
        ConfigurationSerialization.registerClass(ItemStack.class, "ItemStack");
        ConfigurationSerialization.registerClass(StandInItemMeta.class, "ItemMeta");
        ConfigurationSerialization.registerClass(StandInProfile.class, "PlayerProfile");
    }

    private String displayName;
    private List<Component> lore;
    private ModelData modelData;
    private NamespacedKey itemModel;
    private Boolean glint;
    private Integer maxStackSize;
    private Equippable equippable;
    private StandInDataContainer data = new StandInDataContainer();

    /** Makes sure ItemStack, ItemMeta and PlayerProfile are known to ConfigurationSerialization. */
    public static void register() {
    }

    /** A fresh meta for an item of `type`, null for air. */
    public static StandInItemMeta forType(Material type) {
        if (type == null || type.isAir()) return null;
        // Only player heads get their own meta class here; the server has separate meta types for
        // many more items, such as books, potions and leather armour.
        return type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** Whether nothing is set. */
    public boolean isEmpty() {
        return serialize().size() == 1;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        // The name is kept exactly as given, whereas the server stores it as a component, so what
        // the server returns is the name rebuilt from that component.
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore.stream().map(LEGACY::serialize).toList()) : null;
    }

    @Override
    public void setLore(List<String> lore) {
        lore(lore == null ? null : lore.stream().map(LEGACY::deserialize).toList());
    }

    @Override
    public boolean hasCustomModelDataComponent() {
        return modelData != null;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return modelData == null ? new ModelData() : modelData.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent customModelData) {
        modelData = customModelData == null ? null : ((ModelData) customModelData).copy();
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glint != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        if (glint == null) throw new IllegalStateException("We don't have enchantment_glint_override! Check hasEnchantmentGlintOverride first!");
        return glint;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) throw new IllegalArgumentException("max_stack_size must be between 1 and 99 (was " + max + ")");
        maxStackSize = max;
    }

    @Override
    public boolean hasEquippable() {
        return equippable != null;
    }

    @Override
    public EquippableComponent getEquippable() {
        return equippable == null ? new Equippable(EquipmentSlot.HEAD, null) : equippable.copy();
    }

    @Override
    public void setEquippable(EquippableComponent equippable) {
        this.equippable = equippable == null ? null : ((Equippable) equippable).copy();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.modelData = modelData == null ? null : modelData.copy();
            copy.equippable = equippable == null ? null : equippable.copy();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", this instanceof Skull ? "SKULL" : "UNSPECIFIC");
        // The name is written as a plain string and the lore as MiniMessage strings, while the
        // server writes both as JSON text.
        if (displayName != null) map.put("display-name", displayName);
        if (hasLore()) map.put("lore", new ArrayList<>(lore.stream().map(MINI::serialize).toList()));
        if (modelData != null) map.put("custom-model-data-component", modelData.serialize());
        if (itemModel != null) map.put("item-model", itemModel.toString());
        if (glint != null) map.put("enchantment-glint-override", glint);
        if (maxStackSize != null) map.put("max-stack-size", maxStackSize);
        if (equippable != null) map.put("equippable", equippable.serialize());
        if (!data.isEmpty()) map.put("PublicBukkitValues", data.serialize());
        if (this instanceof Skull skull && skull.profile != null) map.put("skull-owner", skull.profile);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static StandInItemMeta deserialize(Map<String, Object> map) {
        StandInItemMeta meta = "SKULL".equals(map.get("meta-type")) ? new Skull() : new StandInItemMeta();
        meta.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> lines) meta.lore(lines.stream().map(line -> MINI.deserialize(line.toString())).toList());
        if (map.get("custom-model-data-component") instanceof Map<?, ?> m) meta.modelData = ModelData.deserialize((Map<String, Object>) m);
        if (map.get("item-model") != null) meta.itemModel = NamespacedKey.fromString(map.get("item-model").toString());
        meta.glint = (Boolean) map.get("enchantment-glint-override");
        if (map.get("max-stack-size") instanceof Number n) meta.maxStackSize = n.intValue();
        if (map.get("equippable") instanceof Map<?, ?> m) meta.equippable = Equippable.deserialize((Map<String, Object>) m);
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> m) meta.data = StandInDataContainer.deserialize(m);
        if (meta instanceof Skull skull && map.get("skull-owner") instanceof PlayerProfile p) skull.profile = p;
        return meta;
    }

    /** Lore compared by its MiniMessage form, so equal-looking lore from a round trip compares equal. */
    private List<String> loreKey() {
        return hasLore() ? lore.stream().map(MINI::serialize).toList() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && getClass() == m.getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(loreKey(), m.loreKey()) && Objects.equals(modelData, m.modelData)
                && Objects.equals(itemModel, m.itemModel) && Objects.equals(glint, m.glint)
                && Objects.equals(maxStackSize, m.maxStackSize) && Objects.equals(equippable, m.equippable)
                && data.equals(m.data) && (!(this instanceof Skull s) || Objects.equals(s.profile, ((Skull) m).profile));
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, loreKey(), modelData, itemModel, glint, maxStackSize, equippable, data,
                this instanceof Skull s ? s.profile : null);
    }

    @Override
    public String toString() {
        return serialize().toString();
    }

    /** The meta of player heads. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private PlayerProfile profile;

        public static StandInItemMeta deserialize(Map<String, Object> map) {
            return StandInItemMeta.deserialize(map);
        }

        @Override
        public boolean hasOwner() {
            return profile != null;
        }

        @Override
        public PlayerProfile getOwnerProfile() {
            return profile == null ? null : profile.clone();
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            this.profile = profile == null ? null : profile.clone();
        }

        @Override
        public Skull clone() {
            Skull copy = (Skull) super.clone();
            copy.profile = profile == null ? null : profile.clone();
            return copy;
        }
    }

    /** The custom model data component. */
    public static final class ModelData implements CustomModelDataComponent {
        private List<Float> floats = List.of();
        private List<Boolean> flags = List.of();
        private List<String> strings = List.of();

        ModelData copy() {
            ModelData copy = new ModelData();
            copy.floats = floats;
            copy.flags = flags;
            copy.strings = strings;
            return copy;
        }

        @Override
        public List<Float> getFloats() {
            return floats;
        }

        @Override
        public void setFloats(List<Float> floats) {
            this.floats = List.copyOf(floats);
        }

        @Override
        public List<Boolean> getFlags() {
            return flags;
        }

        @Override
        public void setFlags(List<Boolean> flags) {
            this.flags = List.copyOf(flags);
        }

        @Override
        public List<String> getStrings() {
            return strings;
        }

        @Override
        public void setStrings(List<String> strings) {
            this.strings = List.copyOf(strings);
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("floats", new ArrayList<>(floats));
            map.put("flags", new ArrayList<>(flags));
            map.put("strings", new ArrayList<>(strings));
            return map;
        }

        @SuppressWarnings("unchecked")
        static ModelData deserialize(Map<String, Object> map) {
            ModelData data = new ModelData();
            data.floats = ((List<Number>) map.getOrDefault("floats", List.of())).stream().map(Number::floatValue).toList();
            data.flags = List.copyOf((List<Boolean>) map.getOrDefault("flags", List.of()));
            data.strings = List.copyOf((List<String>) map.getOrDefault("strings", List.of()));
            return data;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ModelData m && floats.equals(m.floats) && flags.equals(m.flags) && strings.equals(m.strings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(floats, flags, strings);
        }
    }

    /** The equippable component. */
    public static final class Equippable implements EquippableComponent {
        private EquipmentSlot slot;
        private NamespacedKey model;

        Equippable(EquipmentSlot slot, NamespacedKey model) {
            this.slot = slot;
            this.model = model;
        }

        Equippable copy() {
            return new Equippable(slot, model);
        }

        @Override
        public EquipmentSlot getSlot() {
            return slot;
        }

        @Override
        public void setSlot(EquipmentSlot slot) {
            this.slot = Objects.requireNonNull(slot);
        }

        @Override
        public NamespacedKey getModel() {
            return model;
        }

        @Override
        public void setModel(NamespacedKey key) {
            this.model = key;
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("slot", slot.name());
            if (model != null) map.put("model", model.toString());
            return map;
        }

        static Equippable deserialize(Map<String, Object> map) {
            Object model = map.get("model");
            return new Equippable(EquipmentSlot.valueOf(map.get("slot").toString()), model == null ? null : NamespacedKey.fromString(model.toString()));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Equippable e && slot == e.slot && Objects.equals(model, e.model);
        }

        @Override
        public int hashCode() {
            return Objects.hash(slot, model);
        }
    }
}
