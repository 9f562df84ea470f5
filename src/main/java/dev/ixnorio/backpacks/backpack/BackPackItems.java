package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.config.BukkitConfigNode;
import dev.ixnorio.backpacks.menu.Button;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.util.Key;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** Builds and reads backpack and menu items */
public final class BackPackItems {

    /**
     * These keys live in the plugin's namespace. Changing any key string would leave existing
     * items unreadable; typeKey is stored as "name".
     */
    private final NamespacedKey typeKey;
    private final NamespacedKey idKey;
    private final NamespacedKey legacyContentKey;
    private final NamespacedKey controlKey;
    private final NamespacedKey usedKey;

    private final Platform platform;
    private final ItemCatalog catalog = new BukkitItemCatalog();

    /** The menu buttons, swapped whole on reload */
    private volatile Map<Button, Button.Look> buttons = Button.looks(null, catalog, issue -> {});

    public BackPackItems(Plugin plugin, Platform platform) {
        this.platform = platform;

        typeKey = new NamespacedKey(plugin, "name");
        idKey = new NamespacedKey(plugin, "id");
        legacyContentKey = new NamespacedKey(plugin, "content");
        controlKey = new NamespacedKey(plugin, "control");
        usedKey = new NamespacedKey(plugin, "used");
    }

    public ItemStack create(BackPackType type) {
        ItemStack item = new ItemStack(Materials.of(type.material()));
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof SkullMeta skull && type.texture() != null) {
            // The profile id comes from the texture url, so the same texture always gives the same
            // id.
            UUID id = UUID.nameUUIDFromBytes(type.texture().toString().getBytes(StandardCharsets.UTF_8));
            PlayerProfile profile = Bukkit.createPlayerProfile(id, "BackPack");
            PlayerTextures textures = profile.getTextures();

            try {
                textures.setSkin(type.texture().toURL());
            } catch (MalformedURLException e) {
                // the parser already checked the url, so this never happens
                throw new IllegalStateException("BackPackParser lets no such texture through: " + type.texture(), e);
            }

            profile.setTextures(textures);
            skull.setOwnerProfile(profile);
        }

        meta.setDisplayName(type.displayName());
        // A new backpack starts with 0 used in its lore.
        platform.setLore(meta, lore(type, 0));

        // A stack size of 1 keeps two backpacks from merging into one stack, where only one id
        // could survive.
        meta.setMaxStackSize(1);

        // The glint is only forced on. When not enchanted, the item keeps the default.
        if (type.enchanted()) meta.setEnchantmentGlintOverride(true);

        if (type.wearable()) {
            EquippableComponent equippable = meta.getEquippable();

            equippable.setSlot(EquipmentSlot.CHEST);
            meta.setEquippable(equippable);
        }

        setModel(meta, type.model(), type.customModelData());

        // isBackPack reads only this key, so an item without it is not treated as a backpack.
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.key());
        item.setItemMeta(meta);

        return item;
    }

    public boolean isBackPack(ItemStack item) {
        return typeOf(item) != null;
    }

    public String typeOf(ItemStack item) {
        return read(item, typeKey);
    }

    /** The id this backpack is saved under, or null if it has none */
    public UUID idOf(ItemStack item) {
        String id = read(item, idKey);

        try {
            // Null when the item has no id at all.
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            // an id that is not a UUID counts as none
            return null;
        }
    }

    public void setId(ItemStack item, UUID id) {
        ItemMeta meta = item.getItemMeta();

        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
        item.setItemMeta(meta);
    }

    /** Store how much of the backpack is used and show it in the lore */
    public void showUsage(ItemStack item, BackPackType type, int used) {
        ItemMeta meta = item.getItemMeta();

        // The lore is rebuilt from the type, so any earlier usage line is replaced. The number is
        // also kept for usedOf.
        meta.getPersistentDataContainer().set(usedKey, PersistentDataType.INTEGER, used);
        platform.setLore(meta, lore(type, used));
        item.setItemMeta(meta);
    }

    public int usedOf(ItemStack item) {
        Integer used = read(item, usedKey, PersistentDataType.INTEGER);

        return used == null ? 0 : used;
    }

    /** The type's lore with the usage and the size filled in */
    private static List<String> lore(BackPackType type, int used) {
        // With a lore line "%used%/%size%", 12 used and size 27, this gives "12/27".
        return type.lore().stream()
                .map(line -> line.replace(BackPackType.USED_TAG, Integer.toString(used))
                        .replace(BackPackType.SIZE_TAG, Integer.toString(type.size())))
                .toList();
    }

    /** Copy the saved id and the legacy contents from one backpack to another */
    public void moveContents(ItemStack from, ItemStack to) {
        ItemMeta source = from.getItemMeta();
        ItemMeta meta = to.getItemMeta();

        // Only the id and the legacy contents move. The type key of the target stays, and a value
        // absent on the source leaves the target's own one untouched.
        for (NamespacedKey key : List.of(idKey, legacyContentKey)) {
            String value = source.getPersistentDataContainer().get(key, PersistentDataType.STRING);

            if (value != null) meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        }

        to.setItemMeta(meta);
    }

    /** Contents stored on the item itself in the legacy format */
    public String legacyContentsOf(ItemStack item) {
        return read(item, legacyContentKey);
    }

    public void removeLegacyContents(ItemStack item) {
        ItemMeta meta = item.getItemMeta();

        meta.getPersistentDataContainer().remove(legacyContentKey);
        item.setItemMeta(meta);
    }

    /** Set the item model and the custom model data, each only when given */
    private static void setModel(ItemMeta meta, Key model, Integer customModelData) {
        if (model != null) meta.setItemModel(NamespacedKey.fromString(model.toString()));

        if (customModelData != null) {
            CustomModelDataComponent data = meta.getCustomModelDataComponent();

            // The Integer is unboxed, then widened, so 5 becomes 5.0f. This list replaces any
            // floats already set.
            data.setFloats(List.of((float) customModelData));

            meta.setCustomModelDataComponent(data);
        }
    }

    /**
     * Read the button looks from the given section. A material that is not
     * an item is warned about and replaced by the button's default material,
     * so the menu can always place it in a slot
     */
    public void loadButtons(ConfigurationSection section, Consumer<String> warn) {
        Map<Button, Button.Look> looks = new EnumMap<>(
                Button.looks(section == null ? null : new BukkitConfigNode(section), catalog, warn));

        looks.replaceAll((button, look) -> {
            Material material = Materials.of(look.material());

            // Air is rejected too, along with materials that are not items.
            if (material.isItem() && !material.isAir()) return look;

            Key fallback = button.defaultLook().material();

            warn.accept("Buttons." + button.configName() + ".Material in config.yml is " + material
                    + ", which is not an item, using " + fallback.path() + ".");

            return look.withMaterial(fallback);
        });

        // The map is assigned only after every look is checked, so readers never see an unchecked
        // material.
        buttons = looks;
    }

    /** A button with its configured material and model */
    public ItemStack button(Button button, String name) {
        Button.Look look = buttons.get(button);
        ItemStack item = control(Materials.of(look.material()), name);

        // The meta is only touched when a model or model data is set.
        if (look.model() != null || look.customModelData() != null) {
            ItemMeta meta = item.getItemMeta();

            setModel(meta, look.model(), look.customModelData());
            item.setItemMeta(meta);
        }

        return item;
    }

    /** A named item marked as a menu control */
    public ItemStack control(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(name);
        // Only the key's presence matters. isControl checks it is non-null, so the empty value is
        // enough.
        meta.getPersistentDataContainer().set(controlKey, PersistentDataType.STRING, "");

        item.setItemMeta(meta);

        return item;
    }

    /** The button that fills the empty slots of a menu */
    public ItemStack filler() {
        return button(Button.FILLER, " ");
    }

    /** Whether the item is marked as a menu control */
    public boolean isControl(ItemStack item) {
        return read(item, controlKey) != null;
    }

    /** A plain icon marked as a menu control */
    public ItemStack icon(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.getPersistentDataContainer().set(controlKey, PersistentDataType.STRING, "");
            item.setItemMeta(meta);
        }

        return item;
    }

    public ItemStack display(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(name);

        if (lore != null) meta.setLore(lore);

        // the display item is not the backpack, so it must never be read as one
        PersistentDataContainer data = meta.getPersistentDataContainer();

        data.remove(typeKey);
        data.set(controlKey, PersistentDataType.STRING, "");
        item.setItemMeta(meta);

        return item;
    }

    private static String read(ItemStack item, NamespacedKey key) {
        return read(item, key, PersistentDataType.STRING);
    }

    private static <T> T read(ItemStack item, NamespacedKey key, PersistentDataType<?, T> type) {
        // An item with no meta has nothing stored, so the result is null.
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();

        return meta == null ? null : meta.getPersistentDataContainer().get(key, type);
    }
}
