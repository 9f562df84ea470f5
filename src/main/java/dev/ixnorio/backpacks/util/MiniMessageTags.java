/*
 * Spots MiniMessage tags in configured text and rewrites & and &#RRGGBB codes as the matching
 * tags, so text can mix both. A colour code closes the decorations that earlier codes opened, and
 * &r forgets them, as legacy text does.
 */
package dev.ixnorio.backpacks.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** MiniMessage tags in configured text, and the & codes written as such tags so both can be mixed. */
public final class MiniMessageTags {

    /** An opening or closing tag, such as {@code <red>}, {@code </bold>} or {@code <gradient:#f00:#00f>}. */
    private static final Pattern TAG = Pattern.compile("</?[#!]?[A-Za-z0-9_-]+(:[^<>]*)?>");

    /** {@code &#RRGGBB} or an {@code &} code. */
    private static final Pattern CODE = Pattern.compile("&(#[A-Fa-f0-9]{6}|[0-9A-Fa-fK-Ok-oRr])");

    private static final Map<Character, String> NAMES = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
            Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
            Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
            Map.entry('r', "reset"));

    private MiniMessageTags() {}

    /** Whether the text holds at least one MiniMessage tag. */
    public static boolean hasTags(String text) {
        return text.indexOf('<') >= 0 && TAG.matcher(text).find();
    }

    /** The text with {@code &c} written as {@code <red>}, {@code &#RRGGBB} as {@code <#RRGGBB>}, {@code &l&ca} as {@code <bold></bold><red>a}. */
    public static String fromCodes(String text) {
        Matcher code = CODE.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        // Decorations opened by & codes: a colour code ends them, as in legacy text.
        Deque<String> open = new ArrayDeque<>();
        while (code.find()) {
            String found = code.group(1);
            char c = Character.toLowerCase(found.charAt(0));
            String tag = c == '#' ? found : NAMES.get(c);
            StringBuilder tags = new StringBuilder();
            if (c >= 'k' && c <= 'o') {
                open.push(tag);
            } else if (c == 'r') {
                open.clear();
            } else {
                while (!open.isEmpty()) tags.append("</").append(open.pop()).append('>');
            }
            code.appendReplacement(out, tags.append('<').append(tag).append('>').toString());
        }
        code.appendTail(out);
        return out.toString();
    }
}
