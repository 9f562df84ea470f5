package dev.ixnorio.backpacks.config;

import java.util.List;
import java.util.Set;

/**
 * A read only view of a configuration file.
 * The paths use dots, as YAML configurations do.
 */
public interface ConfigNode {

    /**
     * The names directly below this node, not full dotted paths.
     */
    Set<String> keys();

    boolean isSet(String path);

    /**
     * True only for a nested section, not for a list or a plain value.
     */
    boolean isSection(String path);

    /** The section at that path, or null when there is not one. */
    ConfigNode section(String path);

    /** The value as text, or null when it is missing or a section. */
    String getString(String path);

    int getInt(String path);

    boolean getBoolean(String path);

    /** The plain values of a list as text, or an empty list. */
    List<String> getStringList(String path);

}
