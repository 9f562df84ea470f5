package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.session.SessionManager;

import java.util.UUID;

import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRemoveEvent;

/**
 * Notices back packs lost to the world after the fact, through the removal
 * of their dropped item from the game.
 */
public final class LossListener implements Listener {

    private final BackPackItems items;
    private final SessionManager sessions;

    public LossListener(BackPackItems items, SessionManager sessions) {
        this.items = items;
        this.sessions = sessions;
    }

    /**
     * Tells the sessions about a dropped back pack that died, despawned or
     * fell out of the world.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemove(EntityRemoveEvent event) {
        // Only causes that remove the item for good count. All other removal causes are ignored.
        switch (event.getCause()) {
            case DEATH, DESPAWN, OUT_OF_WORLD -> {
            }
            default -> {
                return;
            }
        }
        if (!(event.getEntity() instanceof Item dropped)) {
            return;
        }
        UUID id = items.idOf(dropped.getItemStack());
        // The item needs both an id and the back pack check before the sessions are told it is
        // lost.
        if (id != null && items.isBackPack(dropped.getItemStack())) {
            sessions.lose(id);
        }
    }
}
