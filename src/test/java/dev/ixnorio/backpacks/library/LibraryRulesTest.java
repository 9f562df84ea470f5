/*
 * Checks the line format of the drivers' library lists and the class loader that keeps MongoDB
 * storage apart. Library.parse reads "group:artifact:version hash" lines. Library.listed returns a
 * named list, and its file names are looked up on the test class path. An IsolatedClassLoader over
 * those jars must define the named own class and the driver classes itself, while BackPackStorage
 * still comes from the parent loader.
 */
package dev.ixnorio.backpacks.library;

import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.storage.BackPackStorage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** The rules under J16: the drivers' lists, and the class loader the MongoDB storage lives in. */
class LibraryRulesTest {

    /**
     * 64 lower-case hexadecimal characters. The bad lines below upper-case it or cut one character
     * to break it.
     */
    static final String HASH = "0123456789abcdef".repeat(4);

    @Test
    void linesNeedThreeNamesAndALowerCaseHash() throws Exception {
        Library library = Library.parse("org.example:lib-x:1.2.0 " + HASH);
        assertEquals(new Library("org.example", "lib-x", "1.2.0", HASH), library);
        // The path follows the Maven repository layout: dots in the group become folders, then the
        // artifact and the version, then artifact-version.jar.
        assertEquals("org/example/lib-x/1.2.0/lib-x-1.2.0.jar", library.path());
        // Each bad line breaks one rule in turn: an upper-case hash, a trailing space, a
        // 63-character hash, two names, and four names.
        for (String bad : List.of("org.example:lib:1.2 " + HASH.toUpperCase(), "org.example:lib:1.2 " + HASH + " ",
                "org.example:lib:1.2 " + HASH.substring(1), "org.example:lib " + HASH, "a:b:c:d " + HASH)) {
            assertThrows(IOException.class, () -> Library.parse(bad), bad);
        }
        // An unknown list name fails with IOException instead of giving an empty list.
        assertThrows(IOException.class, () -> Library.listed("nothing"));
    }

    @Test
    void onlyTheOwnClassAndTheDriverAreLoadedApart() throws Exception {
        List<String> names = Library.listed("mongodb").stream().map(Library::fileName).toList();
        List<Path> jars = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> names.contains(Path.of(entry).getFileName().toString())).map(Path::of).toList();
        // Equal sizes mean every listed driver jar was found on the test class path.
        assertEquals(names.size(), jars.size());
        String own = "dev.ixnorio.backpacks.storage.MongoStorage";
        try (IsolatedClassLoader loader = new IsolatedClassLoader(jars, getClass().getClassLoader(), own)) {
            Class<?> mongo = loader.loadClass(own);
            assertSame(loader, mongo.getClassLoader());
            // The isolated copy implements the parent's BackPackStorage but is a different Class
            // object from the one the test's own loader gives.
            assertTrue(BackPackStorage.class.isAssignableFrom(mongo) && mongo != Class.forName(own));
            assertSame(BackPackStorage.class, loader.loadClass(BackPackStorage.class.getName()));
            // The driver class is defined by the isolated loader, not by the parent.
            assertSame(loader, loader.loadClass("com.mongodb.client.MongoClients").getClassLoader());
        }
        try (IsolatedClassLoader loader = new IsolatedClassLoader(List.of(), getClass().getClassLoader(), "no.such.Own")) {
            // Even with no jars, a missing own class name ends in ClassNotFoundException.
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("no.such.Own"));
        }
    }
}
