/*
 * Fetches an owner's saved backpacks through SavedBackPacks, then builds a 54-slot menu with one
 * icon per backpack and a navigation row drawn by Paging. Page changes redraw from the list
 * already fetched, so only open goes back to storage. Clicking an icon opens that backpack for
 * viewing and returns to the same page when it closes. A shift click with the admin permission
 * restores it to the owner, or to the admin.
 */
package dev.ixnorio.backpacks.admin;

import dev.ixnorio.backpacks.PermissionNodes;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.menu.Menu;
import dev.ixnorio.backpacks.menu.Paging;
import dev.ixnorio.backpacks.session.SessionManager;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** An admin's paged view of every backpack saved under a name */
public final class BackPackBrowser {

    /** Slots of the backpack icons; the last row holds navigation */
    private static final int PAGE_SIZE = Paging.ROW * 5;

    private final BackPackItems items;
    private final SessionManager sessions;
    private final SavedBackPacks saved;

    private final Messages messages;
    private final Paging paging;

    public BackPackBrowser(BackPackItems items,
                           SessionManager sessions,
                           SavedBackPacks saved,
                           Messages messages) {
        this.items = items;
        this.sessions = sessions;
        this.saved = saved;
        this.messages = messages;
        this.paging = new Paging(items, messages);
    }

    /** Load the saved backpacks, then open the menu if the admin is still free to see it */
    public void open(Player admin, String owner, int page) {
        // These checks run when the list arrives, not before asking, because by then the admin may
        // have logged out or started another session. isNone also tells the admin when the owner
        // has nothing saved.
        saved.list(admin, owner, stored -> {
            if (!admin.isOnline()
                    || sessions.isBusy(admin)
                    || saved.isNone(admin, owner, stored)) {
                return;
            }

            show(admin, owner, stored, page);
        });
    }

    /** Draw the given page of saved backpacks */
    private void show(Player admin, String owner, List<BackPackStorage.Stored> stored, int requestedPage) {
        int pages = BackPackType.pagesFor(stored.size());
        // An out-of-range request snaps to the nearest page. For example, page 7 with 3 pages
        // shows page 2. The list is never empty here, since open returns on an empty one.
        int page = Math.clamp(requestedPage, 0, pages - 1);

        Menu menu = new Menu(54, messages.get(admin, MessageKey.ADMIN_BROWSER_TITLE, owner));

        // Page 2 starts at index 2 * PAGE_SIZE of the list.
        int offset = page * PAGE_SIZE;

        // Stops at the page size or at the end of the list, so the last page may be only partly
        // filled.
        for (int slot = 0; slot < PAGE_SIZE && offset + slot < stored.size(); slot++) {
            BackPackStorage.Stored backPack = stored.get(offset + slot);

            menu.set(slot, entry(admin, backPack));
            // The clamped page is captured, so closing a viewed backpack returns to the page the
            // admin actually saw.
            menu.onClick(slot, shift -> choose(admin, owner, page, backPack, shift));
        }

        // Page buttons redraw from the same list without a new storage read.
        paging.draw(menu, PAGE_SIZE, admin, page, pages,
                target -> show(admin, owner, stored, target));
        menu.open(admin);
    }

    /** Left click views the backpack, shift click restores it */
    private void choose(Player admin, String owner, int page, BackPackStorage.Stored chosen, boolean restore) {
        if (!restore) {
            saved.view(admin, chosen, () -> open(admin, owner, page));
            return;
        }

        // Viewing needs no further check, but restoring hands out an item and needs the admin
        // permission.
        if (!admin.hasPermission(PermissionNodes.ADMIN)) {
            messages.send(admin, MessageKey.PERMISSION_COMMAND);
            return;
        }

        saved.restore(admin, saved.receiver(admin, owner), owner, chosen);
    }

    private ItemStack entry(Player admin, BackPackStorage.Stored backPack) {
        BackPackType type = sessions.typeOf(backPack.type());

        List<String> lore = new ArrayList<>(
                messages.list(admin, MessageKey.ADMIN_BROWSER_ENTRY,
                        Text.date(backPack.updated()),
                        Text.date(backPack.created()),
                        backPack.id().toString()));

        // A lost time of zero or less means the backpack is not marked as lost.
        if (backPack.lost() > 0) lore.add(messages.get(admin, MessageKey.ADMIN_LOST, Text.date(backPack.lost())));

        // A type the session manager no longer knows is shown as a barrier labelled with its raw
        // type key, so the saved entry stays listed.
        if (type == null) {
            lore.add(messages.get(admin, MessageKey.ADMIN_TYPE_GONE, backPack.type()));

            return items.display(new ItemStack(Material.BARRIER), backPack.type(), lore);
        }

        return items.display(items.create(type), type.displayName(), lore);
    }
}
