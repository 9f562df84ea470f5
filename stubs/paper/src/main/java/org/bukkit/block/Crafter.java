// Stand-in of the Paper API: org.bukkit.block.Crafter, the crafter block's state.
package org.bukkit.block;

public interface Crafter extends Container {
    boolean isTriggered();
}
