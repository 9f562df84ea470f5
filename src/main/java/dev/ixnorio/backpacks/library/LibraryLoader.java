/*
 * Makes sure every listed library is in a local folder and is the exact file expected, checking
 * SHA-256 hashes. For each library it reuses a file already in the folder when its hash matches,
 * and otherwise downloads the jar from the repository into a temporary ".part" file, hashing the
 * bytes as they are copied. Only a download with the expected hash is moved into place under the
 * final name. The folder, repository and logger are fixed at construction and shared by every
 * fetch.
 */
package dev.ixnorio.backpacks.library;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Downloads the plugin's external libraries into a folder, and verifies them.
 * <p>
 * Each library is listed with its exact version and its SHA-256. A file already
 * in the folder is only used when its hash matches, otherwise it is downloaded
 * again, and a download whose hash doesn't match is rejected.
 */
public final class LibraryLoader {

  /** Maven Central. */
  public static final URI MAVEN_CENTRAL = URI.create("https://repo1.maven.org/maven2/");

  /**
   * Applies to both connecting and to each read, so a stalled download fails after 15 seconds
   * without data rather than hanging.
   */
  private static final int TIMEOUT_MILLIS = 15_000;
  private static final int BUFFER_BYTES = 8_192;
  private static final String PARTIAL_SUFFIX = ".part";

  private final Path folder;
  private final URI repository;
  private final Logger logger;

  public LibraryLoader(Path folder, URI repository, Logger logger) {
    this.folder = folder;
    this.repository = repository;
    this.logger = logger;
  }

  /** The folder the libraries are in. */
  public Path folder() {
    return folder;
  }

  /** Where the library will be downloaded from. */
  public URI source(Library library) {
    // Standard URI resolution: the repository URI needs a trailing slash, as MAVEN_CENTRAL has, or
    // its last path segment would be replaced by the library's path.
    return repository.resolve(library.path());
  }

  /**
   * Puts every library in the folder, and gives them back as files.
   *
   * @throws IOException When one can't be put there, or isn't the one the plugin was built with.
   */
  public List<Path> fetch(List<Library> libraries) throws IOException {
    var files = new ArrayList<Path>();
    // Libraries are fetched in the given order and the first failure aborts the rest; files
    // fetched before it stay in the folder.
    for (var library : libraries) files.add(fetch(library));
    return files;
  }

  private Path fetch(Library library) throws IOException {
    var file = folder.resolve(library.fileName());
    if (Files.isRegularFile(file)) {
      // Both sides are lower-case hex, since hex() writes lower-case digits and Library only
      // accepts lower-case hashes.
      if (library.sha256().equals(sha256(file))) return file;
      logger.warning(file + " is not " + library.coordinates() + ", downloading it again.");
    }
    var source = source(library);
    logger.info("Downloading " + library.fileName() + " from " + source.resolve("/") + " ...");
    Files.createDirectories(folder);
    // Over a working name, because a download killed halfway leaves a file
    // with the right name and less than the right bytes on the disk.
    var partial = folder.resolve(library.fileName() + PARTIAL_SUFFIX);
    try {
      var downloaded = download(source, partial);
      if (!library.sha256().equals(downloaded)) {
        throw new IOException(source + " is not the file the plugin was built with: its "
            + "SHA-256 is " + downloaded + " and not " + library.sha256());
      }
      // Reached only after the hash matched; REPLACE_EXISTING overwrites a mismatched file found
      // earlier under the final name.
      Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // Removes the partial file on any failure; after a successful move it no longer exists, so
      // this does nothing.
      Files.deleteIfExists(partial);
    }
    return file;
  }

  /** Copies the file while hashing it, so the bytes are only read once. */
  private static String download(URI source, Path target) throws IOException {
    var connection = source.toURL().openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    var digest = sha256();
    // The DigestInputStream updates the digest with every byte Files.copy reads, so the hash is
    // complete once the copy has read to the end.
    try (var in = new DigestInputStream(connection.getInputStream(), digest)) {
      // REPLACE_EXISTING overwrites a ".part" file left behind by an earlier run.
      Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
    return hex(digest.digest());
  }

  static String sha256(Path file) throws IOException {
    var digest = sha256();
    var buffer = new byte[BUFFER_BYTES];
    try (var in = Files.newInputStream(file)) {
      // read returns -1 at the end of the file; only the bytes actually read are hashed.
      for (var read = in.read(buffer); read >= 0; read = in.read(buffer)) {
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is only reached on a runtime that
      // doesn't.
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    var hex = new StringBuilder(bytes.length * 2);
    for (var b : bytes) {
      // The byte is sign-extended by the shift, so the mask keeps only the high nibble; e.g. byte
      // 0xAB (-85) gives -6 & 0xF = 10, "a", then 11, "b".
      hex.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return hex.toString();
  }
}
