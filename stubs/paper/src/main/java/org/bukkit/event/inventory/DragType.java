// Stand-in of the Paper API: org.bukkit.event.inventory.DragType.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
