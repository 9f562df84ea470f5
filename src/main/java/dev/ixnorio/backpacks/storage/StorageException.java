package dev.ixnorio.backpacks.storage;

/**
 * A storage that could not be opened, read or written.
 */
public final class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
