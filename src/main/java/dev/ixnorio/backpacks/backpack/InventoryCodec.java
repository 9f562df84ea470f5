package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.storage.ContentsCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Backpack contents in Bukkit's object stream form: the number of slots, then each stack or null.
 * It is the form the contents had on the item before they moved to the storage.
 */
public final class InventoryCodec implements ContentsCodec<ItemStack> {

    @Override
    public byte[] encode(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Saves.encodeForGood expects a RuntimeException for contents that can't be written.
            throw new IllegalStateException("Could not encode the backpack contents", e);
        }
        return bytes.toByteArray();
    }

    @Override
    public ItemStack[] decode(byte[] bytes) throws IOException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        } catch (ClassNotFoundException | ClassCastException | NegativeArraySizeException e) {
            throw new IOException("Backpack contents hold something that is not an item", e);
        }
    }
}
