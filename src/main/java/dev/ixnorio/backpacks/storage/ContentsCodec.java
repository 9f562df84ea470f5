package dev.ixnorio.backpacks.storage;

import java.io.IOException;
import java.util.Base64;

/**
 * Turns the backpack contents into bytes for the storage and back.
 */
public interface ContentsCodec<I> {

    /** Turns the items into bytes that can be written on a database. */
    byte[] encode(I[] items);

    /** Turns those bytes back into the items they represent. */
    I[] decode(byte[] bytes) throws IOException;

    /** Turns the legacy Base64 form of the contents into the bytes it holds. */
    static byte[] fromLegacy(String base64) throws IOException {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped legacy text still decodes.
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            // Keeps callers to the IOException that decode already declares.
            throw new IOException("Backpack contents are not valid Base64", e);
        }
    }
}
