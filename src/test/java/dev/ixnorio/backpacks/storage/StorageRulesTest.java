/*
 * Tests two storage helpers without a running server. InventoryCodec turns an ItemStack array into
 * bytes and back, and ContentsCodec.fromLegacy unwraps MIME Base64 text into those same bytes.
 * UnsavedFiles writes, lists and deletes one file per backpack in a JUnit temporary folder. Each
 * test builds its inputs, including hand-made broken byte arrays and files. It then checks that
 * well-formed data comes back unchanged, and that broken input raises IOException or is left out
 * of readAll.
 */
package dev.ixnorio.backpacks.storage;

import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.backpack.InventoryCodec;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under J16 and J24: the contents' bytes, their legacy form, the files of unsaved backpacks. */
class StorageRulesTest {

    @TempDir
    Path folder;

    /**
     * Builds a stream the way BukkitObjectOutputStream writes it: an int count, then each object.
     * Tests use it to craft payloads where the count and the objects disagree; for example,
     * written(1, "stone") claims one item but holds a String.
     */
    static byte[] written(int count, Object... objects) throws IOException {
        var bytes = new ByteArrayOutputStream();
        // The try-with-resources block closes the object stream before toByteArray, so its
        // buffered data reaches the byte array.
        try (var out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(count);
            for (Object object : objects) out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    @Test
    void contentsRoundTripAndGarbageFailsWithIOException() throws Exception {
        var codec = new InventoryCodec();
        var named = new ItemStack(Material.DIAMOND, 5);
        var meta = named.getItemMeta();
        meta.setDisplayName("Gem");
        named.setItemMeta(meta);
        ItemStack[] items = {named, null, new ItemStack(Material.STONE, 64)};
        // The null in the middle must come back as null in the same slot.
        assertArrayEquals(items, codec.decode(codec.encode(items)));
        // The legacy form is MIME Base64, whose encoder inserts line breaks every 76 characters,
        // so fromLegacy has to accept wrapped text.
        String wrapped = Base64.getMimeEncoder().encodeToString(codec.encode(items));
        assertArrayEquals(items, codec.decode(ContentsCodec.fromLegacy(wrapped)));
        // Base64 text that fromLegacy rejects must surface as IOException, not as another
        // exception type.
        assertThrows(IOException.class, () -> ContentsCodec.fromLegacy("QUJD="));
        // The garbage cases are loose bytes, an empty array, a count of 1 followed by a String, a
        // negative count, and a count of 2 with only one item; decode must answer each with
        // IOException.
        for (byte[] garbage : List.of(new byte[] {1, 2, 3}, new byte[0], written(1, "stone"), written(-1),
                written(2, new ItemStack(Material.STONE)))) {
            assertThrows(IOException.class, () -> codec.decode(garbage));
        }
    }

    @Test
    void unsavedFilesComeBackAndDamagedOrForeignOnesAreSkipped() throws Exception {
        var files = new UnsavedFiles(folder, Logger.getAnonymousLogger());
        // A folder that was never created reads as an empty list; this instance is built with a
        // null logger.
        assertEquals(List.of(), new UnsavedFiles(folder.resolve("none"), null).readAll());
        UUID held = UUID.randomUUID(), loose = UUID.randomUUID();
        var steve = new BackPackStorage.Holder(UUID.randomUUID(), "Steve");
        files.write(new UnsavedFiles.Unsaved(held, "Small", steve, new byte[] {9}));
        // This second write for the same id replaces the first: readAll later returns "Large" and
        // {1, 2, 3}.
        files.write(new UnsavedFiles.Unsaved(held, "Large", steve, new byte[] {1, 2, 3}));
        // A null holder and empty contents are still a valid entry.
        files.write(new UnsavedFiles.Unsaved(loose, "Ender", null, new byte[0]));
        byte[] good = Files.readAllBytes(files.fileOf(held)), format2 = good.clone();
        // Index 3 of a copied good file is set to 2, and readAll is expected to skip that file.
        format2[3] = 2;
        // The bad files are a name that is not a UUID, a .tmp extension, a copy one byte short, a
        // copy one byte long, and the altered copy; none may show up in readAll.
        Map<String, byte[]> bad = Map.of("not-a-uuid.bin", good, UUID.randomUUID() + ".tmp", good,
                UUID.randomUUID() + ".bin", Arrays.copyOf(good, good.length - 1),
                UUID.randomUUID() + ".bin", Arrays.copyOf(good, good.length + 1), UUID.randomUUID() + ".bin", format2);
        for (var file : bad.entrySet()) Files.write(folder.resolve(file.getKey()), file.getValue());
        Map<UUID, UnsavedFiles.Unsaved> read = new HashMap<>();
        files.readAll().forEach(unsaved -> read.put(unsaved.id(), unsaved));
        assertEquals(Set.of(held, loose), read.keySet());
        assertEquals(List.of("Large", steve), List.of(read.get(held).type(), read.get(held).holder()));
        assertArrayEquals(new byte[] {1, 2, 3}, read.get(held).contents());
        assertNull(read.get(loose).holder());
        // delete removes held's file, so the next readAll lists loose alone.
        files.delete(held);
        assertEquals(List.of(loose), files.readAll().stream().map(UnsavedFiles.Unsaved::id).toList());
    }
}
