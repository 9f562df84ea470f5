/*
 * Tests session rules that run without a server: saving contents that hold an item which cannot be
 * encoded, reserving backpack ids while loads begin and end, and stashing picked-up items under
 * the storage lock. The storage is a Proxy that records each method name and answers lock from
 * `locks`. load returns `stored`, save writes into `stored`, and every other method returns false
 * or null. The proxy is wrapped in a StorageWorker, so each test checks both the result and the
 * order of storage calls.
 */
package dev.ixnorio.backpacks.session;

import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.backpack.*;
import dev.ixnorio.backpacks.storage.*;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules under J5, J15 and J16: saving what can't be encoded, reserving backpacks, stashing under the lock. */
class SessionRulesTest {

    final InventoryCodec codec = new InventoryCodec();
    /**
     * The list is synchronized because the proxy adds to it from the worker's calls while the test
     * reads it.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    boolean locks = true;
    byte[] stored;

    /** A storage that notes its calls, locks when `locks`, refuses every hold and loads `stored`. */
    final StorageWorker worker = new StorageWorker((BackPackStorage) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BackPackStorage.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                return switch (method.getName()) {
                    case "lock" -> locks;
                    case "load" -> stored;
                    // The fourth argument is the saved bytes. Keeping them lets the next load
                    // return what was saved.
                    case "save" -> stored = (byte[]) args[3];
                    // Every other boolean method, hold included, answers false.
                    default -> method.getReturnType() == boolean.class ? false : null;
                };
            }), Logger.getAnonymousLogger(), Path.of(System.getProperty("java.io.tmpdir"), "unsaved-none"));

    @Test
    void anItemThatCannotBeEncodedIsDroppedAndTheRestSaved() throws Exception {
        ItemStack bad = new ItemStack(Material.STONE) {
            @Override
            public Map<String, Object> serialize() {
                // A value that cannot be serialized makes encoding fail for this one item only.
                return Map.of("not serializable", new Object());
            }
        };
        ItemStack[] contents = {new ItemStack(Material.DIRT), bad, null, new ItemStack(Material.OAK_LOG, 3)};
        List<Object> failures = new ArrayList<>(), dropped = new ArrayList<>();
        byte[] bytes = Saves.encodeForGood(codec, BukkitStacks.INSTANCE, contents, failures::add, dropped::add);
        ItemStack[] saved = {new ItemStack(Material.DIRT), null, null, new ItemStack(Material.OAK_LOG, 3)};
        assertArrayEquals(saved, codec.decode(bytes));
        // The bad slot is also cleared in the caller's array, so memory matches what was saved.
        // The item goes to the dropped callback, and one failure is reported.
        assertArrayEquals(saved, contents);
        assertEquals(List.of(bad), dropped);
        assertEquals(1, failures.size());
    }

    @Test
    void aStaleLoadNeitherEndsNorCancelsTheNewerOne() {
        var reservations = new Reservations(worker);
        UUID player = UUID.randomUUID(), old = UUID.randomUUID(), newer = UUID.randomUUID();
        // A second reserve of an id that is already reserved returns false.
        assertTrue(reservations.reserve(old) && reservations.reserve(newer) && !reservations.reserve(newer));
        reservations.startLoading(player, old);
        reservations.startLoading(player, newer);
        // Starting `newer` took the player's load over from `old`, so ending or cancelling `old`
        // now does nothing.
        assertFalse(reservations.endLoading(player, old) || reservations.cancelLoading(player, old));
        assertTrue(reservations.isInUse(old) && reservations.cancelLoading(player, newer));
        // Cancelling `newer` works once. After that the player has no load, and `newer` can be
        // reserved again, while `old` stays in use.
        assertFalse(reservations.cancelLoading(player, newer) || reservations.isLoading(player));
        assertTrue(reservations.reserve(newer) && worker.shutdown());
        // The only storage call in all of this is one unlock.
        assertEquals(List.of("unlock"), calls);
    }

    Stash.Result<ItemStack> add(BackPackType type, int limit, int amount) throws Exception {
        var result = new CompletableFuture<Stash.Result<ItemStack>>();
        calls.clear();
        // Either callback completes the future, so get returns whichever way the worker ends the
        // task.
        worker.submit("stash", storage -> result.complete(Stash.add(worker, storage, codec, BukkitStacks.INSTANCE,
                UUID.randomUUID(), type, null, limit, new ItemStack(Material.OAK_LOG, amount), amount)), () -> result.complete(null));
        return result.get();
    }

    /** Stored contents longer than the type keep the slots past its size, never filled. */
    @Test
    void stashOnlyWithTheLockWithinTheLimitAndTheTypesSlots() throws Exception {
        // The type has 2 slots, while the stored contents below have 3.
        var two = new BackPackType("Pouch", "", "", null, null, List.of(), false, false, 2, null, null,
                Set.of(), Set.of(), null, null, null, null, false, false, true);
        int none = Integer.MAX_VALUE;
        locks = false;
        // Without the lock, nothing is stored, the shortfall is OTHER, and only lock was called.
        assertEquals(new Stash.Result<>(null, 0, Stash.Shortfall.OTHER), add(two, none, 1));
        assertEquals(List.of("lock"), calls);
        locks = true;
        // With a limit of 3 and the proxy refusing the hold, the shortfall is LIMIT, and the lock
        // is still released.
        assertEquals(Stash.Shortfall.LIMIT, add(two, 3, 1).shortfall());
        assertEquals(List.of("lock", "hold", "unlock"), calls);
        var stone = new ItemStack(Material.STONE, 64);
        stored = codec.encode(new ItemStack[] {new ItemStack(Material.OAK_LOG, 60), stone, null});
        // Slot 0 has room for 4 of the 10 logs and slot 1 is full of stone. Slot 2 lies past the
        // type's 2 slots, so only 4 are stored.
        assertEquals(4, add(two, none, 10).stored());
        assertArrayEquals(new ItemStack[] {new ItemStack(Material.OAK_LOG, 64), stone, null}, codec.decode(stored));
        worker.shutdown();
    }
}
