/*
 * Validated namespace:path names: the canonical constructor throws for bad characters or overlong
 * text, parse returns null for the same failures, and isTooLong only measures the length of raw
 * text.
 */
package dev.ixnorio.backpacks.util;

/**
 * A Minecraft resource location, a {@code namespace:path} name. The namespace may be omitted when the text is
 * parsed, in which case {@value #MINECRAFT} is used.
 */
public record Key(String namespace, String path) {

    public static final String MINECRAFT = "minecraft";

    /** Longest key accepted, namespace and colon included. */
    public static final int MAX_LENGTH = 255;

    public Key {
        // The namespace allows a-z, 0-9, dot, underscore and hyphen, and the path allows those
        // plus slash; neither may be empty, and the joined form must fit MAX_LENGTH.
        if (!isNamespace(namespace) || !isPath(path) || tooLong(namespace, path)) {
            throw new IllegalArgumentException("Not a key: " + namespace + ":" + path);
        }
    }

    public static Key minecraft(String path) {
        return new Key(MINECRAFT, path);
    }

    /** Parses {@code id} or {@code namespace:path}, or null when it is not a resource location. */
    public static Key parse(String text) {
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        // A missing colon and a leading colon both default the namespace, so "stone" and ":stone"
        // each parse to minecraft:stone.
        String namespace = colon <= 0 ? MINECRAFT : text.substring(0, colon);
        // Only the first colon splits, so "a:b:c" gives path "b:c", which isPath rejects, and the
        // method returns null.
        String path = colon < 0 ? text : text.substring(colon + 1);
        return isNamespace(namespace) && isPath(path) && !tooLong(namespace, path)
                ? new Key(namespace, path)
                : null;
    }

    /**
     * Whether {@code text} is longer than {@link #MAX_LENGTH} once written out, the namespace defaulting to
     * {@value #MINECRAFT} when there is none. The text is not checked for invalid characters.
     */
    public static boolean isTooLong(String text) {
        int colon = text.indexOf(':');
        // Without a namespace the length is the default namespace, a colon and the rest: "stone"
        // gives 9 + 5 + 1 = 15, and ":stone" gives 9 + 6 - 0 = 15 as well.
        int length = colon > 0 ? text.length() : MINECRAFT.length() + text.length() - colon;
        return length > MAX_LENGTH;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    private static boolean tooLong(String namespace, String path) {
        return namespace.length() + 1 + path.length() > MAX_LENGTH;
    }

    private static boolean isNamespace(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Key::isNamespaceChar);
    }

    private static boolean isPath(String text) {
        return text != null && !text.isEmpty()
                && text.chars().allMatch(c -> isNamespaceChar(c) || c == '/');
    }

    private static boolean isNamespaceChar(int c) {
        return (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '.' || c == '_' || c == '-';
    }
}
