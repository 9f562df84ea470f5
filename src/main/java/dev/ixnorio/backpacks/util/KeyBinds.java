/*
 * Finds <key:action> tags in text and rewrites them as readable names, using a fixed table of
 * common controls and otherwise the action itself.
 */
package dev.ixnorio.backpacks.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Control key tags ({@code <key:action>}) in configured text, and the plain English names they fall back to.
 */
public final class KeyBinds {

    private KeyBinds() {}

    /**
     * Only letters, digits, underscore and dot are allowed in the action, so a tag with spaces or
     * other characters is not matched and stays as written.
     */
    public static final Pattern TAG = Pattern.compile("<key:([A-Za-z0-9_.]+)>");

    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("key.use", "Right Click"),
            Map.entry("key.attack", "Left Click"),
            Map.entry("key.pickItem", "Middle Click"),
            Map.entry("key.sneak", "Sneak"),
            Map.entry("key.sprint", "Sprint"),
            Map.entry("key.jump", "Jump"),
            Map.entry("key.swapOffhand", "Swap Hands"),
            Map.entry("key.drop", "Drop"),
            Map.entry("key.inventory", "Inventory"));

    /** Whether the text holds at least one well-formed key tag. */
    public static boolean hasKeys(String text) {
        // The cheap search for '<' skips the regex for text that cannot hold a tag.
        return text.indexOf('<') >= 0 && TAG.matcher(text).find();
    }

    public static String tag(String action) {
        return "<key:" + action + ">";
    }

    /** Replaces key tags with their default names, or the action without its {@code key.} prefix. */
    public static String plain(String text) {
        if (!hasKeys(text)) return text;
        Matcher matcher = TAG.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            String action = matcher.group(1);
            String name = DEFAULTS.get(action);
            // Unknown actions lose a leading key. prefix: <key:key.hotbar.1> becomes hotbar.1, and
            // <key:custom> stays custom.
            if (name == null) name = action.startsWith("key.") ? action.substring("key.".length()) : action;
            // quoteReplacement keeps any $ or backslash in the name from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(name));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static List<String> plain(List<String> lines) {
        return lines.stream().map(KeyBinds::plain).toList();
    }
}
