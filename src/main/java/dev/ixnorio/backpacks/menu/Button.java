package dev.ixnorio.backpacks.menu;

import dev.ixnorio.backpacks.backpack.ItemCatalog;
import dev.ixnorio.backpacks.config.ConfigNode;
import dev.ixnorio.backpacks.util.Key;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The recurring controls of the menus - navigation arrows, the page readout, the sort and deposit
 * buttons, and the filler pane - each with a material, an optional model and an optional custom data
 * number that follow its config.yml Buttons section.
 */
public enum Button {

    PREVIOUS("Previous", "arrow"),
    NEXT("Next", "arrow"),
    PAGE("Page", "paper"),
    SORT("Sort", "hopper"),
    DEPOSIT("Deposit", "chest"),
    FILLER("Filler", "gray_stained_glass_pane");

    /** The config.yml section holding these buttons. */
    public static final String SECTION = "Buttons";

    private final String configName;
    private final Look defaultLook;

    Button(String configName, String material) {
        this.configName = configName;
        // The stock look is built once per constant from the vanilla material name, with no model
        // and no custom data.
        this.defaultLook = new Look(Key.minecraft(material), null, null);
    }

    /**
     * A button's look: its material, its item model as a namespaced key (null when it has none), and
     * its custom data number (null when it has none).
     */
    public record Look(Key material, Key model, Integer customModelData) {
        /** The same look on another material. */
        public Look withMaterial(Key other) {
            return new Look(other, model, customModelData);
        }
    }

    /** The name it has under Buttons in config.yml. */
    public String configName() {
        return configName;
    }

    /** The stock look, used when config.yml leaves it alone. */
    public Look defaultLook() {
        return defaultLook;
    }

    /**
     * Reads Material, Model and CustomData for every button from its section under {@link #SECTION}
     * in config.yml.
     *
     * <p>Each button must be a section; one set to anything else keeps its stock look. Within it
     * {@code Material} is looked up in the item catalog and {@code Model} is parsed as a namespaced
     * {@link Key}. An unknown Material keeps the stock material, a malformed Model leaves the button
     * without a model. Every problem is reported through {@code warn} rather than rejected.
     */
    public static Map<Button, Look> looks(ConfigNode buttons, ItemCatalog items, Consumer<String> warn) {
        // Every button gets an entry, so a lookup in the returned map never misses, and the map
        // iterates in declaration order.
        Map<Button, Look> looks = new EnumMap<>(Button.class);
        for (Button button : values()) {
            String path = SECTION + "." + button.configName;
            // With no Buttons section at all, every button silently keeps its stock look.
            ConfigNode section = buttons == null ? null : buttons.section(button.configName);
            if (section == null) {
                // isSet tells an absent entry, which is silent, from one set to a plain value,
                // which is warned about.
                if (buttons != null && buttons.isSet(button.configName)) {
                    warn.accept(path + " in config.yml must be a section with a Material, using the default.");
                }
                looks.put(button, button.defaultLook);
                continue;
            }
            looks.put(button, new Look(material(button, section, items, path, warn), model(section, path, warn),
                // isSet keeps an absent CustomData null instead of a silent 0
                section.isSet("CustomData") ? section.getInt("CustomData") : null));
        }
        // Callers cannot change the looks read here.
        return Collections.unmodifiableMap(looks);
    }

    /**
     * A button's Material from its section, or its stock material when Material is absent. An unknown
     * material is reported and the stock one kept.
     */
    private static Key material(Button button, ConfigNode section, ItemCatalog items, String path,
                                Consumer<String> warn) {
        String name = section.getString("Material");
        // An absent or blank Material silently keeps the stock material; only a non-blank unknown
        // name is warned about.
        if (name == null || name.isBlank()) return button.defaultLook.material();
        // The name is trimmed for the lookup, but the warning quotes it as written.
        Key material = items.item(name.trim());
        if (material == null) {
            warn.accept(path + ".Material in config.yml is the unknown material '" + name + "', using "
                    + button.defaultLook.material().path() + ".");
            return button.defaultLook.material();
        }
        return material;
    }

    /**
     * A button's Model from its section, or {@code null} when it has none. A malformed one is reported
     * and the button keeps no model.
     */
    private static Key model(ConfigNode section, String path, Consumer<String> warn) {
        String model = section.getString("Model");
        if (model == null || model.isBlank()) return null;
        // A null key is the malformed case. It is still returned below, so the button ends up with
        // no model.
        Key key = Key.parse(model.trim());
        if (key == null) {
            // a malformed key is reported and dropped - the button keeps no model rather than a wrong one
            warn.accept(path + ".Model in config.yml must look like namespace:path in lower case, of at most "
                    + "255 characters, but is '" + model
                    + "'. The button has no model.");
        }
        // Null both when Model is absent and when it is malformed.
        return key;
    }
}
