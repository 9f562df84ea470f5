/*
 * Loads a database driver's libraries into a class loader of its own and builds the matching
 * BackPackStorage on top of it. For PostgreSQL the loader is handed to SqlStorage. For MongoDB the
 * Back Packs class is itself loaded inside the loader and reached by reflection, so the driver's
 * classes resolve against the fetched jars. Every loader opened is kept in a list until close
 * shuts them all, so this object must outlive any storage it returned.
 */
package dev.ixnorio.backpacks.storage;

import dev.ixnorio.backpacks.library.IsolatedClassLoader;
import dev.ixnorio.backpacks.library.Library;
import dev.ixnorio.backpacks.library.LibraryLoader;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The database drivers Back Packs loads on demand.
 *
 * <p>When one is asked for, the plugin's jar says which libraries the driver
 * needs; they are fetched through the {@link LibraryLoader} and brought up in
 * a class loader of their own, apart from the plugin's.</p>
 */
public final class Drivers implements Closeable {

    /**
     * The list names handed to Library.listed, one per driver.
     */
    private static final String POSTGRESQL = "postgresql";

    private static final String MONGODB = "mongodb";

    /**
     * The Back Packs class that uses the MongoDB driver; it is loaded inside
     * the driver's own class loader.
     */
    static final String MONGO_STORAGE = "dev.ixnorio.backpacks.storage.MongoStorage";

    private final LibraryLoader libraries;

    /** The driver loaders opened so far. */
    private final List<IsolatedClassLoader> loaders = new ArrayList<>();

    public Drivers(LibraryLoader libraries) {
        this.libraries = libraries;
    }

    public BackPackStorage postgresql(String host, int port, String database, String username, String password,
                                      String table, String uncounted) throws StorageException {
        // No own class here: SqlStorage lives in the plugin's loader and only receives the driver
        // loader to find its classes through.
        ClassLoader loader = load("PostgreSQL", POSTGRESQL, null);
        return SqlStorage.postgresql(host, port, database, username, password, table, uncounted, loader);
    }

    public BackPackStorage mongodb(String host, int port, String database, String username, String password,
                                   String collection, String uncounted) throws StorageException {
        ClassLoader loader = load("MongoDB", MONGODB, MONGO_STORAGE);
        try {
            // Initializing inside the isolated loader makes MongoStorage's com.mongodb imports
            // resolve against the fetched jars. The cast below needs the BackPackStorage seen
            // there to be the same class the plugin uses.
            Class<?> storage = Class.forName(MONGO_STORAGE, true, loader);
            return (BackPackStorage) storage.getMethod("mongodb", String.class, int.class, String.class,
                            String.class, String.class, String.class, String.class)
                    .invoke(null, host, port, database, username, password, collection, uncounted);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the message carries what mongodb itself threw,
            // such as a bad connection string.
            throw new StorageException("Could not set up the MongoDB storage", e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError covers driver classes that are missing or don't fit together, which
            // surface only when the class is first linked.
            throw new StorageException("Could not load the MongoDB driver", e);
        }
    }

    /**
     * Fetches the libraries listed for a driver and opens an isolated class
     * loader over them; {@code own} names a plugin class that is loaded inside
     * it as well.
     */
    private ClassLoader load(String database, String list, String own) throws StorageException {
        List<Library> wanted;
        try {
            wanted = Library.listed(list);
        } catch (IOException e) {
            throw new StorageException("The plugin's jar does not say what the " + database + " driver is", e);
        }
        List<Path> files;
        try {
            files = libraries.fetch(wanted);
        } catch (IOException e) {
            // The message includes the underlying exception and every file the server would have
            // fetched, so an offline server can be fixed by hand.
            throw new StorageException("Could not download the " + database + " driver (" + e + "). " +
                    "The server needs to reach " + LibraryLoader.MAVEN_CENTRAL + " for it once. " +
                    "If it can't, download these files yourself and put them in " + libraries.folder() +
                    ": " + wanted.stream().map(library -> libraries.source(library).toString())
                    .collect(Collectors.joining(", ")) + ".", e);
        }
        // Each call opens a fresh loader, even for a driver asked for before, and all of them stay
        // open until close.
        loaders.add(new IsolatedClassLoader(files, Drivers.class.getClassLoader(), own));
        return loaders.get(loaders.size() - 1);
    }

    /** Closes every driver loader opened so far. */
    @Override
    public void close() {
        // The helper swallows each loader's IOException so the rest still close; clearing the list
        // makes a second close do nothing.
        loaders.forEach(Drivers::close);
        loaders.clear();
    }

    private static void close(IsolatedClassLoader loader) {
        try {
            loader.close();
        } catch (IOException ignored) {
        }
    }
}
