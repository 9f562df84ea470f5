package dev.ixnorio.backpacks.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps backpacks which could not be saved in files, one per backpack, so they can be saved
 * again later, also after a restart.
 */
final class UnsavedFiles {

    /**
     * Version 1: type (UTF), whether there is a holder (boolean), when so its id (two longs) and
     * name (UTF), the number of bytes of contents (int), and the contents.
     */
    private static final int FORMAT = 1;

    /**
     * readAll() only lists files with SUFFIX, so partial files are never read back.
     */
    private static final String SUFFIX = ".bin";
    private static final String PARTIAL_SUFFIX = ".tmp";

    private final Path folder;
    private final Logger logger;

    record Unsaved(UUID id, String type, BackPackStorage.Holder holder, byte[] contents) {
    }

    UnsavedFiles(Path folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    Path fileOf(UUID id) {
        return this.folder.resolve(id + SUFFIX);
    }

    void write(Unsaved unsaved) throws IOException {
        // The whole file is built in memory first. A string writeUTF rejects, over 65535 encoded
        // bytes, fails before anything touches the disk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Written first, so read() can reject files in any other format.
            out.writeInt(FORMAT);
            out.writeUTF(unsaved.type());
            out.writeBoolean(unsaved.holder() != null);
            if (unsaved.holder() != null) {
                out.writeLong(unsaved.holder().id().getMostSignificantBits());
                out.writeLong(unsaved.holder().id().getLeastSignificantBits());
                out.writeUTF(unsaved.holder().name());
            }
            out.writeInt(unsaved.contents().length);
            out.write(unsaved.contents());
        }

        // Created on every write, so a missing folder never stops a backpack from being kept.
        Files.createDirectories(this.folder);
        Path partial = this.folder.resolve(unsaved.id() + PARTIAL_SUFFIX);
        // Written to a partial file first, so a failed write never replaces the kept file.
        Files.write(partial, bytes.toByteArray());
        try {
            // The kept file is replaced as a whole, so a crash leaves either the old file or the
            // new one.
            Files.move(partial, fileOf(unsaved.id()), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Not every file system can move atomically.
            Files.move(partial, fileOf(unsaved.id()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void delete(UUID id) {
        Path file = fileOf(id);
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // A file that is gone despite the exception needs no warning.
            if (Files.exists(file)) {
                this.logger.log(Level.SEVERE, "Could not delete " + file + ". Delete it by hand"
                        + " before the server is next started, or the backpack goes back to what is in that file.", e);
            }
        }
        try {
            Files.deleteIfExists(this.folder.resolve(id + PARTIAL_SUFFIX));
        } catch (IOException cause) {
            // A partial file left behind is never read.
        }
    }

    List<Unsaved> readAll() {
        List<Unsaved> unsaved = new ArrayList<>();
        // A missing folder means nothing was ever kept.
        if (!Files.isDirectory(this.folder)) {
            return unsaved;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(this.folder, "*" + SUFFIX)) {
            for (Path file : files) {
                try {
                    unsaved.add(read(file));
                } catch (IOException | IllegalArgumentException e) {
                    // A damaged or foreign file is skipped.
                    this.logger.log(Level.SEVERE, "Could not read the unsaved backpack in " + file, e);
                }
            }
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, "Could not look for unsaved backpacks in " + this.folder, e);
        }
        return unsaved;
    }

    private static Unsaved read(Path file) throws IOException {
        String name = file.getFileName().toString();
        // The four characters of ".bin" are cut off. A name that is not a UUID makes fromString
        // throw IllegalArgumentException, which readAll() treats as a foreign file.
        UUID id = UUID.fromString(name.substring(0, name.length() - SUFFIX.length()));
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            int format = in.readInt();
            if (format != FORMAT) {
                throw new IOException("Unknown format " + format);
            }
            String type = in.readUTF();
            // Arguments are evaluated left to right, so the two longs and the name are read in the
            // order write() put them.
            BackPackStorage.Holder holder = in.readBoolean()
                    ? new BackPackStorage.Holder(new UUID(in.readLong(), in.readLong()), in.readUTF())
                    : null;
            int length = in.readInt();
            // A negative length leaves contents null, which marks the file as damaged below.
            byte[] contents = length < 0 ? null : in.readNBytes(length);
            // readNBytes() reads a file shorter than its length without complaint, and a byte
            // left over means the file is not what was written.
            if (contents == null || contents.length != length || in.read() != -1) {
                throw new IOException("The file is damaged");
            }
            return new Unsaved(id, type, holder, contents);
        }
    }
}
