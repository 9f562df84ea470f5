// Stand-in of the Paper API: org.bukkit.inventory.meta.components.CustomModelDataComponent.
package org.bukkit.inventory.meta.components;

import java.util.List;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * Unlike Paper, this stub lacks getColors and setColors.
 */
public interface CustomModelDataComponent extends ConfigurationSerializable {
    List<Float> getFloats();

    void setFloats(List<Float> floats);

    List<Boolean> getFlags();

    void setFlags(List<Boolean> flags);

    List<String> getStrings();

    void setStrings(List<String> strings);
}
