/*
 * Turns configured strings into display text. When a MiniMessage renderer was given and the text
 * holds tags, the text is rendered through it; otherwise &#RRGGBB hex codes are expanded and &
 * codes become section signs. color also swaps key tags for plain names afterwards, and the list
 * overloads apply the same steps to each line. Static helpers format material names and
 * timestamps.
 */
package dev.ixnorio.backpacks.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders configured text, with MiniMessage when available and legacy color codes otherwise. */
public final class Text {

    /** Hex color codes: {@code &#RRGGBB}. */
    private static final Pattern HEX = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Null means no renderer, so every string takes the legacy code path.
     */
    private final UnaryOperator<String> miniMessage;

    /** {@code miniMessage}, when present, renders MiniMessage tags in configured text. */
    public Text(UnaryOperator<String> miniMessage) {
        this.miniMessage = miniMessage;
    }

    /** Colorizes configured text, key tags replaced by plain names. */
    public String color(String s) {
        return KeyBinds.plain(colorKeepingKeys(s));
    }

    /** {@link #color} leaving {@code <key:...>} tags in place. */
    public String colorKeepingKeys(String s) {
        // Null input renders as empty text rather than failing.
        if (s == null) return "";
        if (miniMessage != null && MiniMessageTags.hasTags(s)) {
            try {
                return miniMessage.apply(MiniMessageTags.fromCodes(s));
            } catch (RuntimeException ignored) {
                // Malformed MiniMessage falls back to the legacy codes below.
            }
        }
        Matcher hex = HEX.matcher(s);
        StringBuilder out = new StringBuilder(s.length() + 32);
        while (hex.find()) {
            // BungeeCord's hex syntax: &x&R&R&G&G&B&B
            StringBuilder codes = new StringBuilder("&x");
            for (char c : hex.group(1).toCharArray()) codes.append('&').append(c);
            // The replacement holds only &, x and hex digits, so it needs no quoting; &#FF0000
            // becomes &x&F&F&0&0&0&0.
            hex.appendReplacement(out, codes.toString());
        }
        hex.appendTail(out);
        return codes(out);
    }

    private static final char SECTION = '§';

    /** Converts {@code &} color codes to the section sign. */
    private static String codes(StringBuilder s) {
        // Stops one short of the end, so a trailing & with no code after it is left alone; each
        // recognised code is lowercased, turning &x&F&F into §x§f§f.
        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) != '&' || CODES.indexOf(s.charAt(i + 1)) < 0) continue;
            s.setCharAt(i, SECTION);
            s.setCharAt(i + 1, Character.toLowerCase(s.charAt(i + 1)));
        }
        return s.toString();
    }

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    /** {@code BLAZE_ROD} becomes {@code Blaze Rod}. */
    public static String itemName(String material) {
        StringBuilder name = new StringBuilder();
        // The whole name is lowercased first, then only the first letter of each
        // underscore-separated word is raised.
        for (String word : material.toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0)))
                    .append(word, 1, word.length());
        }
        return name.toString();
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /** Formats a time in the system zone; "?" when it is not set. */
    public static String date(long millis) {
        // Zero or negative times print as ?, anything else as yyyy-MM-dd HH:mm in the server's
        // default zone.
        return millis <= 0 ? "?" : DATE.format(Instant.ofEpochMilli(millis));
    }

    public List<String> color(List<String> lines) {
        return lines.stream().map(this::color).toList();
    }

    public List<String> colorKeepingKeys(List<String> lines) {
        return lines.stream().map(this::colorKeepingKeys).toList();
    }
}
