/*
 * Reads a named list of external libraries from a text resource inside the plugin's jar and turns
 * each line into a record. Every line is checked against one strict pattern before it is split, so
 * the four fields always hold something usable. The record then derives the downloaded jar's name,
 * its path in a Maven repository and its coordinates from those fields.
 */
package dev.ixnorio.backpacks.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An external library the plugin downloads, written down in the plugin's jar
 * as one {@code group:artifact:version sha256} line.
 *
 * @param group    The library's Maven group.
 * @param artifact The library's Maven artifact.
 * @param version  The exact version downloaded.
 * @param sha256   The library's SHA-256, lower-case.
 */
public record Library(String group, String artifact, String version, String sha256) {

  /**
   * Filled in by listed; for example, listed("example") opens "/drivers/example.txt" from the
   * jar's root.
   */
  private static final String LISTS = "/drivers/%s.txt";
  /**
   * The whole line must match: three colon-separated names of word characters, dots or hyphens,
   * one space, then exactly 64 lower-case hex digits, so an upper-case hash or trailing space is
   * rejected.
   */
  private static final Pattern LINE = Pattern.compile("[\\w.-]+:[\\w.-]+:[\\w.-]+ [0-9a-f]{64}");

  /** Every library listed in the given list in the plugin's jar. */
  public static List<Library> listed(String name) throws IOException {
    var resource = String.format(LISTS, name);
    try (var in = Library.class.getResourceAsStream(resource)) {
      // getResourceAsStream gives null for a missing resource, which is turned into an IOException
      // here.
      if (in == null) throw new IOException("The plugin's jar has no " + resource);
      try (var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        var libraries = new ArrayList<Library>();
        for (var line = reader.readLine(); line != null; line = reader.readLine()) {
          // Only truly empty lines are skipped; a line of spaces reaches parse and fails, and one
          // bad line aborts the whole list.
          if (!line.isEmpty()) libraries.add(parse(line));
        }
        // An empty list is an error, so callers never get back an empty result.
        if (libraries.isEmpty()) throw new IOException(resource + " in the plugin's jar is empty");
        return libraries;
      }
    }
  }

  static Library parse(String line) throws IOException {
    if (!LINE.matcher(line).matches()) {
      throw new IOException("Not a library and its checksum: " + line);
    }
    // The pattern allows no other colons or spaces, so this always gives four parts, e.g.
    // "a.b:c:1.0 <hash>" gives ["a.b", "c", "1.0", hash].
    var parts = line.split("[: ]");
    return new Library(parts[0], parts[1], parts[2], parts[3]);
  }

  /** What the downloaded file is called. */
  public String fileName() {
    return artifact + "-" + version + ".jar";
  }

  /** Where to find it in a Maven repository. */
  public String path() {
    // For group "org.example", artifact "lib" and version "1.2" this gives
    // "org/example/lib/1.2/lib-1.2.jar".
    return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + fileName();
  }

  /** Which library this is, down to the exact version downloaded. */
  public String coordinates() {
    return group + ":" + artifact + ":" + version;
  }
}
