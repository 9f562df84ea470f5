// Stand-in of the Paper API: org.bukkit.inventory.meta.components.EquippableComponent.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Offers only the slot and model, while Bukkit's interface also has equip sound, camera overlay
 * and other equip settings.
 */
public interface EquippableComponent extends ConfigurationSerializable {
    EquipmentSlot getSlot();

    void setSlot(EquipmentSlot slot);

    NamespacedKey getModel();

    void setModel(NamespacedKey key);
}
