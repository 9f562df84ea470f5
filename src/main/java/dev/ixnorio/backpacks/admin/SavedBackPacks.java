/*
 * Serves admin requests about an owner's saved backpacks by running storage work through the
 * session manager's request helper and passing the results to callbacks. Listing feeds the
 * browser, and viewing is handed to the session manager. Restoring re-reads the owner's list and
 * counts the used slots of the chosen backpack. It then checks the type and, on the receiver's
 * scheduler, gives them a new item carrying the saved id.
 */
package dev.ixnorio.backpacks.admin;

import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.BukkitStacks;
import dev.ixnorio.backpacks.backpack.Contents;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.session.SessionManager;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.util.Inventories;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Listing, viewing and restoring the saved backpacks of an owner */
public final class SavedBackPacks {

    private final Platform platform;
    private final BackPackRegistry registry;
    private final BackPackItems items;
    private final SessionManager sessions;
    private final ContentsCodec<ItemStack> codec;

    private final Messages messages;

    public SavedBackPacks(Platform platform,
                          BackPackRegistry registry,
                          BackPackItems items,
                          SessionManager sessions,
                          ContentsCodec<ItemStack> codec,
                          Messages messages) {
        this.platform = platform;
        this.registry = registry;
        this.items = items;
        this.sessions = sessions;
        this.codec = codec;
        this.messages = messages;
    }

    /** Every saved backpack of an owner, handed to the callback */
    public void list(CommandSender asker, String owner, Consumer<List<BackPackStorage.Stored>> then) {
        sessions.requests().ask(asker, storage -> storage.listByHolder(owner), then);
    }

    public boolean isNone(CommandSender asker, String owner, List<BackPackStorage.Stored> stored) {
        // Reports an empty list to the asker as a side effect, so callers only need to return when
        // this gives true.
        if (stored.isEmpty()) messages.send(asker, MessageKey.ADMIN_NONE, owner);

        return stored.isEmpty();
    }

    /** Look inside a saved backpack */
    public void view(Player admin, BackPackStorage.Stored chosen, Runnable afterClose) {
        // A false result from the session manager is reported as a type that no longer exists.
        if (!sessions.view(admin, chosen.id(), chosen.type(), afterClose))
            messages.send(admin, MessageKey.ADMIN_TYPE_GONE, chosen.type());
    }

    /** The online owner a fetched backpack goes to, else the player who asked */
    public Player receiver(CommandSender asker, String owner) {
        Player online = Bukkit.getPlayerExact(owner);
        // The owner is matched by exact name. If the owner is offline, a player asker becomes the
        // receiver. A console asker gets null and an offline message.
        Player receiver = online != null ? online : asker instanceof Player self ? self : null;

        if (receiver == null) messages.send(asker, MessageKey.OFFLINE_PLAYER, owner);

        return receiver;
    }

    /** A saved backpack read fresh, and whether the owner still holds any */
    private record Fresh(BackPackStorage.Stored row, boolean anyOfOwner, int used) {
    }

    /** Read the backpack fresh and give the receiver an item linked to it */
    public void restore(CommandSender asker,
                        Player receiver,
                        String owner,
                        BackPackStorage.Stored chosen) {
        sessions.requests().ask(asker,
                storage -> {
                    // The list is read again instead of trusting chosen, so a backpack that has
                    // left this owner since the menu was drawn is not found.
                    List<BackPackStorage.Stored> stored = storage.listByHolder(owner);

                    for (BackPackStorage.Stored row : stored) {
                        if (!row.id().equals(chosen.id())) continue;

                        byte[] data = storage.load(row.id());
                        // Missing stored data counts as 0 used. Otherwise the decoded contents are
                        // counted to fill the usage shown in the item's lore.
                        int used = data == null ? 0 : Contents.used(
                                BukkitStacks.INSTANCE, codec.decode(data));

                        return new Fresh(row, true, used);
                    }

                    // anyOfOwner separates an id that is no longer among the owner's backpacks,
                    // reported as wrong arguments, from an owner with nothing saved at all.
                    return new Fresh(null, !stored.isEmpty(), 0);
                },
                fresh -> {
                    if (fresh.row() == null) {
                        if (fresh.anyOfOwner()) messages.send(asker, MessageKey.INCORRECT_ARGS);
                        else messages.send(asker, MessageKey.ADMIN_NONE, owner);

                        return;
                    }

                    BackPackType type = registry.get(fresh.row().type());

                    // Ender chest types are refused the same way as unknown ones, so no item is
                    // made for them.
                    if (type == null || type.enderChest()) {
                        messages.send(asker, MessageKey.ADMIN_TYPE_GONE, fresh.row().type());

                        return;
                    }

                    // Item work runs through runFor for the receiver. Their online state is
                    // checked again there, because they may have left since receiver chose them.
                    platform.runFor(receiver, () -> {
                        if (!receiver.isOnline()) {
                            messages.send(asker, MessageKey.OFFLINE_PLAYER, receiver.getName());

                            return;
                        }

                        ItemStack item = items.create(type);

                        // Ties the new item to the saved backpack's id, which idOf reads back
                        // later.
                        items.setId(item, chosen.id());
                        // Stores the counted usage and rewrites the lore to match.
                        items.showUsage(item, type, fresh.used());
                        Inventories.giveOrDrop(receiver, item);

                        messages.send(asker, MessageKey.ADMIN_RESTORED,
                                receiver.getName(), type.displayName());
                    });
                });
    }
}
