/*
 * Exercises the admin commands over saved backpacks: listing them on the console, browsing them in
 * a paged menu, opening one by number or id, restoring one as an item, and purging old ones. fill
 * gives, opens, fills and closes a backpack through the commands, so a saved record exists for
 * each call. told captures the replies of commands that answer later by waiting for a first new
 * message and then ticking a few more times. Console list lines end in an id, which id() cuts out
 * so later commands and lore checks can name one backpack. The purge test also edits the SQLite
 * file directly to age rows and lock one.
 */
package dev.ixnorio.backpacks.admin;

import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.PluginTest;
import dev.ixnorio.backpacks.menu.Menu;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInItem;
import standin.StandInPlayer;

/** J13: view, browse, restore and purge the saved backpacks. */
class AdminTest extends PluginTest {

    /** Gives the player a backpack, opens it from the hand, puts the items in, closes it; returns the item, out of the hand. */
    ItemStack fill(StandInPlayer player, String type, ItemStack... put) {
        // The given backpack is expected in hotbar slot 0, so that slot must be empty beforehand;
        // the wait below watches it.
        console("backpack give " + type + " " + player.getName());
        server.await(() -> player.getInventory().getItem(0) != null, 2000);
        server.dispatch(player, "backpack open");
        // The wait ends once a top inventory of more than 9 slots is open, which is when the
        // backpack's own view has appeared.
        server.await(() -> player.getOpenInventory().getTopInventory().getSize() > 9, 2000);
        // Items fill the first slots in order; closing the view is what later reads of the saved
        // contents depend on.
        for (int i = 0; i < put.length; i++) player.getOpenInventory().getTopInventory().setItem(i, put[i]);
        player.closeInventory();
        ItemStack item = player.getInventory().getItem(0);
        // Emptying the hand means the next fill's give lands in slot 0 again and its wait is not
        // met by the old item.
        player.getInventory().setItem(0, null);
        return item;
    }

    /** What the sender was told by a command that answers later. */
    List<String> told(CommandSender sender, String command) {
        // Players and the console keep separate message lists; the size is taken before
        // dispatching so only this command's lines are returned.
        List<String> seen = sender instanceof StandInPlayer p ? p.messages() : server.console().messages();
        int before = seen.size();
        server.dispatch(sender, command);
        // After the first new line, three extra ticks let replies of several lines arrive;
        // anything later than that is not captured.
        server.await(() -> seen.size() > before, 3000);
        server.tick(3);
        return List.copyOf(seen.subList(before, seen.size()));
    }

    /**
     * Takes the last space-separated word, which is the id on list lines that carry no lost mark.
     */
    static String id(String entry) {
        return entry.substring(entry.lastIndexOf(' ') + 1);
    }

    Inventory top(StandInPlayer player) {
        return player.getOpenInventory().getTopInventory();
    }

    /**
     * Two ticks give the menu time to react, for example by opening another view.
     */
    void click(StandInPlayer player, int slot, ClickType type) {
        player.click(slot, type);
        server.tick(2);
    }

    /**
     * Alice has a Small holding dirt and a Medium whose dropped item despawns; Bob has a Large.
     * Viewing "alice" in lower case still finds Alice and gives a header plus two lines, with only
     * Medium marked lost and Bob's Large absent.
     */
    @Test
    void consoleListsSavedBackPacksWithLostMarks() throws Exception {
        start();
        StandInPlayer alice = server.join("Alice"), bob = server.join("Bob");
        fill(alice, "Small", new ItemStack(Material.DIRT, 5));
        ItemStack lost = fill(alice, "Medium");
        fill(bob, "Large");
        StandInItem dropped = (StandInItem) alice.getWorld().dropItem(alice.getLocation(), lost);
        // Removing the dropped item with the DESPAWN cause is the event that marks this backpack
        // as lost.
        dropped.remove(EntityRemoveEvent.Cause.DESPAWN);
        List<String> list = told(server.console(), "backpack view alice");
        assertEquals(3, list.size());
        assertTrue(list.getFirst().contains("Saved backpacks of §ealice"));
        // The pattern requires the save time as yyyy-MM-dd HH:mm, then a 36-character id of hex
        // digits and dashes, then the red lost mark.
        assertTrue(list.stream().anyMatch(l -> l.matches(".*Medium Backpack §7saved \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [-0-9a-f]{36} §c\\(lost .*")), list.toString());
        assertTrue(list.stream().anyMatch(l -> l.contains("Small Backpack") && !l.contains("lost")), list.toString());
        assertTrue(list.stream().noneMatch(l -> l.contains("Large")));
        assertTrue(told(server.console(), "backpack view Carol").getFirst().contains("Carol §7has no saved backpacks"));
        // This reply comes at once, so console() without waiting is enough.
        assertTrue(console("backpack view").getFirst().contains("Wrong arguments"));
    }

    /**
     * One filled Small plus 45 blank copies each opened once give 46 saved backpacks; page one
     * holds 45, so the 46th listed id sits alone on page two, labelled 2/2 in slot 49. A left
     * click opens its contents, which hold the dirt, and closing returns to the browser on the
     * same page; a shift-left click restores that backpack as an item to Alice.
     */
    @Test
    void browserPagesShowsContentsAndRestores() throws Exception {
        start();
        StandInPlayer alice = server.join("Alice"), admin = server.join("Admin");
        admin.setOp(true);
        fill(alice, "Small", new ItemStack(Material.DIRT, 5));
        console("backpack give Small Alice");
        server.await(() -> alice.getInventory().getItem(0) != null, 2000);
        ItemStack blank = alice.getInventory().getItem(0).clone();
        // Each round hands Alice a fresh copy of the unopened item, and opening it adds a saved
        // record, as the count of 46 below confirms.
        for (int i = 0; i < 45; i++) {
            alice.getInventory().setItem(0, blank.clone());
            server.dispatch(alice, "backpack open");
            server.await(() -> top(alice).getSize() > 9, 2000);
            alice.closeInventory();
        }
        alice.getInventory().setItem(0, null);
        // skip(1) drops the header line, leaving one id per saved backpack.
        List<String> ids = told(server.console(), "backpack view Alice").stream().skip(1).map(AdminTest::id).toList();
        assertEquals(46, ids.size());
        server.dispatch(admin, "backpack view Alice");
        server.await(() -> top(admin).getHolder() instanceof Menu, 3000);
        assertEquals("Backpacks of Alice", admin.getOpenInventory().getTitle());
        assertTrue(top(admin).getItem(0).getItemMeta().getLore().contains("§8" + ids.get(0)));
        click(admin, 53, ClickType.LEFT);
        server.await(() -> top(admin).getItem(0).getItemMeta().getLore().contains("§8" + ids.get(45)), 3000);
        assertEquals("§7Page §f2§7/§f2", top(admin).getItem(49).getItemMeta().getDisplayName());
        click(admin, 0, ClickType.LEFT);
        server.await(() -> !(top(admin).getHolder() instanceof Menu), 3000);
        assertEquals(Material.DIRT, top(admin).getItem(0).getType());
        admin.closeInventory();
        server.await(() -> top(admin).getHolder() instanceof Menu, 3000);
        assertEquals("§7Page §f2§7/§f2", top(admin).getItem(49).getItemMeta().getDisplayName());
        click(admin, 0, ClickType.SHIFT_LEFT);
        server.await(() -> alice.getInventory().getItem(0) != null, 3000);
        // The restored item's first lore line reports 1 of 18 slots used, matching the single
        // stack of dirt.
        assertEquals("§7Slots used: §f1§7/§f18", alice.getInventory().getItem(0).getItemMeta().getLore().getFirst());
        assertTrue(admin.messages().getLast().contains("back to §eAlice"));
    }

    /**
     * The admin opens the second listed backpack by id, records its first item, adds an oak log at
     * slot 1 and closes; "view alice 1" then must show a backpack whose first item differs. Number
     * 3 is out of range for two backpacks, and the console cannot open one. Alice later sees the
     * log in her Small, and Admin has no saved backpacks, so the edit was saved without changing
     * the owner.
     */
    @Test
    void viewsOneByNumberOrIdAndKeepsItsOwner() throws Exception {
        start();
        StandInPlayer alice = server.join("Alice"), admin = server.join("Admin");
        admin.setOp(true);
        ItemStack small = fill(alice, "Small", new ItemStack(Material.DIRT));
        fill(alice, "Medium", new ItemStack(Material.STONE));
        List<String> ids = told(server.console(), "backpack view Alice").stream().skip(1).map(AdminTest::id).toList();
        server.dispatch(admin, "backpack view Alice " + ids.get(1));
        server.await(() -> top(admin).getSize() > 9, 3000);
        Material first = top(admin).getItem(0).getType();
        // Slot 1 is used so the original item in slot 0 stays as the marker compared on the next
        // open.
        top(admin).setItem(1, new ItemStack(Material.OAK_LOG));
        admin.closeInventory();
        server.dispatch(admin, "backpack view alice 1");
        server.await(() -> top(admin).getSize() > 9 && top(admin).getItem(0).getType() != first, 3000);
        admin.closeInventory();
        assertTrue(told(admin, "backpack view Alice 3").getFirst().contains("Wrong arguments"));
        assertTrue(told(server.console(), "backpack view Alice 1").getFirst().contains("Only players"));
        // the admin's edit is saved, and the backpack stays Alice's
        alice.getInventory().setItem(0, small);
        server.dispatch(alice, "backpack open");
        server.await(() -> top(alice).getSize() > 9, 3000);
        assertEquals(Material.OAK_LOG, top(alice).getItem(1).getType());
        assertTrue(told(server.console(), "backpack view Admin").getFirst().contains("no saved backpacks"));
        // Picks the listed id whose contents held dirt; Alice has that Small open, so the admin's
        // view of it must be refused as already open.
        String smallId = ids.get(first == Material.DIRT ? 1 : 0);
        assertTrue(told(admin, "backpack view Alice " + smallId).getFirst().contains("already open"));
    }

    @Test
    void restoresToTheOwnerElseTheAsker() throws Exception {
        // Enabling the ender chest lets fill(admin, "Ender") below create an ender chest record
        // that restore must refuse.
        write("config.yml", "Config-Version: 4\nEnderChest:\n  Enabled: true\n");
        start();
        StandInPlayer alice = server.join("Alice"), admin = server.join("Admin");
        admin.setOp(true);
        fill(alice, "Small", new ItemStack(Material.DIRT));
        String id = id(told(server.console(), "backpack view Alice").get(1));
        assertTrue(told(server.console(), "backpack restore Alice " + id).getFirst().contains("Small Backpack §aback to §eAlice"));
        ItemStack restored = alice.getInventory().getItem(0);
        assertEquals("§7Slots used: §f1§7/§f18", restored.getItemMeta().getLore().getFirst());
        server.dispatch(alice, "backpack open");
        server.await(() -> top(alice).getSize() > 9, 3000);
        assertEquals(Material.DIRT, top(alice).getItem(0).getType());
        alice.closeInventory();
        // Once Alice is offline, the console is refused while a player asking gets the item
        // himself, as the lore comparison shows.
        server.quit(alice);
        assertTrue(console("backpack restore Alice 1").getFirst().contains("Alice §cis not online"));
        told(admin, "backpack restore Alice 1");
        assertEquals(restored.getItemMeta().getLore(), admin.getInventory().getItem(0).getItemMeta().getLore());
        admin.getInventory().setItem(0, null);
        // Alice has only one saved backpack, so number 2 is refused.
        assertTrue(told(admin, "backpack restore Alice 2").getFirst().contains("Wrong arguments"));
        // an ender chest and a type gone from backpacks.yml are not given out
        fill(admin, "Ender");
        assertTrue(told(admin, "backpack restore Admin 1").getFirst().contains("type §eEnderChest §cno longer"));
        // Replaces the whole file with only a Medium kind, so Small no longer exists after the
        // reload.
        write("backpacks.yml", "Medium:\n  Name: M\n  Title: M\n  Material: CHEST\n  Size: 9\n");
        console("backpack reload");
        assertTrue(told(admin, "backpack restore Alice 1").getFirst().contains("type §eSmall §cno longer"));
        server.dispatch(admin, "backpack view Alice");
        server.await(() -> top(admin).getHolder() instanceof Menu, 3000);
        // A saved backpack of a kind that no longer exists shows as a barrier in the browser, and
        // clicking it gives the same refusal as the command.
        assertEquals(Material.BARRIER, top(admin).getItem(0).getType());
        click(admin, 0, ClickType.LEFT);
        assertTrue(admin.messages().getLast().contains("type §eSmall §cno longer"));
    }

    /**
     * Alice saves five backpacks, two of them Small. Four rows are then aged ten days and the
     * Large row is locked as open elsewhere, which is why viewing it is refused. purge 9 counts 2
     * of the aged rows, purge 11 counts none since ten days is not more than 11, and confirm
     * deletes 2, leaving a header and three lines with no Medium.
     */
    @Test
    void purgesOldBackPacksNotHeldElsewhere() throws Exception {
        write("config.yml", "Config-Version: 4\nEnderChest:\n  Enabled: true\n");
        start();
        StandInPlayer alice = server.join("Alice");
        fill(alice, "Small");
        fill(alice, "Medium");
        fill(alice, "Large");
        fill(alice, "Ender");
        fill(alice, "Small");
        StandInPlayer admin = server.join("Admin");
        admin.setOp(true);
        // Opens the plug-in's SQLite file directly through JDBC; try-with-resources closes it
        // before the commands below read the table.
        try (var db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + data("backpacks.db"));
                var age = db.createStatement()) {
            long now = System.currentTimeMillis(), day = 86_400_000L;
            // Ages every row that is not Small plus the first Small row, the lowest rowid, leaving
            // the second Small recent.
            age.executeUpdate("UPDATE backpacks SET updated = " + (now - 10 * day) + " WHERE type <> 'Small' OR rowid = (SELECT MIN(rowid) FROM backpacks WHERE type = 'Small')");
            // locked_at is set to now so the lock counts as current.
            age.executeUpdate("UPDATE backpacks SET locked_by = 'another server', locked_at = " + now + " WHERE type = 'Large'");
        }
        String large = id(told(server.console(), "backpack view Alice").stream().filter(l -> l.contains("Large")).findFirst().get());
        assertTrue(told(admin, "backpack view Alice " + large).getFirst().contains("already open"));
        assertTrue(told(server.console(), "backpack purge 9").getFirst().contains("§e2 §7backpacks were last saved more than §e9"));
        assertTrue(told(server.console(), "backpack purge 11").getFirst().contains("§e0 "));
        assertTrue(told(server.console(), "backpack purge 9 confirm").getFirst().contains("Deleted §e2 §abackpacks"));
        List<String> left = told(server.console(), "backpack view Alice");
        assertEquals(4, left.size(), left.toString());
        assertTrue(left.stream().noneMatch(l -> l.contains("Medium")));
        // Zero days and a non-number are both refused as wrong arguments.
        assertTrue(console("backpack purge 0").getFirst().contains("Wrong arguments"));
        assertTrue(console("backpack purge x confirm").getFirst().contains("Wrong arguments"));
    }
}
