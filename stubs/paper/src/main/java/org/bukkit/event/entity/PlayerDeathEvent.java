// Stand-in of the Paper API: org.bukkit.event.entity.PlayerDeathEvent (its handlers are EntityDeathEvent's, as in the API).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    private int newExp, newTotalExp, newLevel;
    private boolean keepLevel;
    private boolean keepInventory;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();

    public PlayerDeathEvent(Player player, DamageSource damageSource, List<ItemStack> drops, int droppedExp, int newExp,
                            int newTotalExp, int newLevel, Component deathMessage) {
        super(player, damageSource, drops, droppedExp);
        this.newExp = newExp;
        this.newTotalExp = newTotalExp;
        this.newLevel = newLevel;
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    /**
     * Paper also has setNewExp, setNewLevel and setNewTotalExp; this stub has only these getters
     * for the constructor's values.
     */
    public int getNewExp() {
        return newExp;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public int getNewTotalExp() {
        return newTotalExp;
    }

    public boolean getKeepLevel() {
        return keepLevel;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    /** Paper: items the player keeps (to be taken out of the drops too). */
    public List<ItemStack> getItemsToKeep() {
        return itemsToKeep;
    }
}
