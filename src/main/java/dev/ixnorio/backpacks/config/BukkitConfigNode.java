package dev.ixnorio.backpacks.config;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** A {@link ConfigNode} over a section of a Bukkit configuration. */
public final class BukkitConfigNode implements ConfigNode {

    private final ConfigurationSection section;

    public BukkitConfigNode(ConfigurationSection section) {
        this.section = section;
    }

    @Override
    public Set<String> keys() {
        return Collections.unmodifiableSet(section.getKeys(false));
    }

    @Override
    public boolean isSet(String path) {
        return section.get(path) != null;
    }

    @Override
    public boolean isSection(String path) {
        return section.get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigNode section(String path) {
        return section.get(path) instanceof ConfigurationSection found ? new BukkitConfigNode(found) : null;
    }

    @Override
    public String getString(String path) {
        Object value = section.get(path);
        // Bukkit would write a section out as text; the contract wants null for it.
        return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        // Only numbers count, as in MapConfigNode; anything else, text included, reads as 0.
        return section.get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return section.get(path) instanceof Boolean value && value;
    }

    @Override
    public List<String> getStringList(String path) {
        return List.copyOf(section.getStringList(path));
    }
}
