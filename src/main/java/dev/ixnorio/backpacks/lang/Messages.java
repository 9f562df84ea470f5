package dev.ixnorio.backpacks.lang;

import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Loads the language files and translates {@link MessageKey}s.
 */
public final class Messages {

    private static final String FALLBACK = "en";

    /** The languages this plugin ships. */
    public static final List<String> BUNDLED = List.of("de", "en", "es", "fr", "it", "ja", "ko", "nl", "pl", "pt-br", "ru", "tr", "zh", "zh-tw");

    private static final String PREFIX_TAG = "%prefix%";
    private static final String PREFIX_PATH = "Prefix";

    private final Plugin plugin;
    private final Platform platform;
    private final Text text;

    /** The configured language, what consoles read, plus every language file in the data folder. */
    private record Loaded(Configuration standard, Map<String, Configuration> byLanguage) {}

    /**
     * The loaded set is replaced as a whole, so a reader sees either the old or the new one, never
     * a mix. Before the first load every message is empty, because no path resolves.
     */
    private volatile Loaded loaded = new Loaded(new YamlConfiguration(), Map.of());

    public Messages(final Plugin plugin, final Platform platform, final Text text) {
        this.plugin = plugin;
        this.platform = platform;
        this.text = text;
    }

    /**
     * Loads the configured language, falling back to English when it does not exist, and every
     * language file in the data folder when {@code useClientLanguage} is on, so a message can be
     * read in the language of whoever receives it.
     */
    public void load(final String language, final boolean useClientLanguage) {
        // A null or blank language means English.
        String standard = language == null || language.isBlank() ? FALLBACK : language;

        // Fall back only when there is neither a file on disk nor one in the jar.
        if (!file(standard).exists() && !bundled(standard)) {
            plugin.getLogger().warning("Could not find language file " + standard + ".yml, using " + FALLBACK + ".yml");
            standard = FALLBACK;
        }

        // The configured language is written out when the jar ships it and it is not on disk yet.
        saveIfBundled(standard);

        final Map<String, Configuration> byLanguage = new HashMap<>();

        if (useClientLanguage) {
            // The files are seeded, not forced: one a server has edited for its wording survives.
            BUNDLED.forEach(this::saveIfBundled);

            // Anything the data folder holds beyond the shipped set is a language the server
            // added itself, and is eligible just the same.
            final File[] files = file(FALLBACK).getParentFile().listFiles((dir, name) -> name.endsWith(".yml"));
            for (final File file : files == null ? new File[0] : files) {
                // This strips ".yml", so "pt-br.yml" becomes "pt-br".
                final String name = file.getName().substring(0, file.getName().length() - ".yml".length());
                // Keys are lowercase to match the lowercased locale. Files whose names differ only
                // in case overwrite each other, and the last one listed wins.
                byLanguage.put(name.toLowerCase(Locale.ROOT), read(file));
            }
        }

        this.loaded = new Loaded(read(file(standard)), Map.copyOf(byLanguage));
    }

    /**
     * Sends a message, replacing {@code %prefix%} with the configured prefix. Empty messages are
     * not sent.
     *
     * @param to          the receiver
     * @param key         the message to send
     * @param replacements the placeholder values, in the order the key defines them
     */
    public void send(final CommandSender to, final MessageKey key, final String... replacements) {
        final String message = get(to, key, replacements);
        // Blanking a message in the language file turns it off.
        if (!message.isEmpty()) to.sendMessage(message);
    }

    /**
     * Sends every line of a list message.
     *
     * @param to          the receiver
     * @param key         the message to send
     * @param replacements the placeholder values, applied to every line
     */
    public void sendList(final CommandSender to, final MessageKey key, final String... replacements) {
        list(to, key, replacements).forEach(to::sendMessage);
    }

    /**
     * Shows a message on the player's action bar rather than in chat. Empty messages are not
     * shown.
     *
     * @param to           the receiver
     * @param key          the message to show
     * @param replacements the placeholder values
     */
    public void sendActionBar(final Player to, final MessageKey key, final String... replacements) {
        final String message = get(to, key, replacements);
        if (!message.isEmpty()) platform.sendActionBar(to, message);
    }

    /**
     * Translates a message.
     *
     * @param reader      who will read it, which decides the language served
     * @return the message, or an empty string when it is not configured
     */
    public String get(final CommandSender reader, final MessageKey key, final String... replacements) {
        final Configuration messages = languageOf(reader);
        // Coloring runs after replacement, so color codes inside the values passed are colored
        // too.
        return text.color(replace(messages, key, messages.getString(key.path()), replacements));
    }

    /**
     * Translates a message that spans several lines, such as the help menu.
     *
     * @param reader      who will read it, which decides the language served
     * @return the lines, colorized and with their placeholders replaced
     */
    public List<String> list(final CommandSender reader, final MessageKey key, final String... replacements) {
        final Configuration messages = languageOf(reader);
        return messages.getStringList(key.path()).stream()
                .map(line -> text.color(replace(messages, key, line, replacements)))
                .toList();
    }

    /**
     * Picks the language file to read a message from.
     *
     * <p>Only a player has a client, so only a player can be served in their own language, and
     * only when client languages were loaded. Everyone else reads the configured language.
     */
    private Configuration languageOf(final CommandSender reader) {
        final Loaded current = this.loaded;

        // An empty map means client languages are off, or no files were found.
        if (current.byLanguage().isEmpty() || !(reader instanceof Player player)) return current.standard();

        final String locale = player.getLocale();
        if (locale == null || locale.isEmpty()) return current.standard();

        // A Minecraft locale such as "pt_BR" becomes "pt-br", matching the file names.
        final String language = locale.toLowerCase(Locale.ROOT).replace('_', '-');

        final Configuration exact = current.byLanguage().get(language);
        if (exact != null) return exact;

        // A regional locale without a file of its own, such as en-au, reads its general language,
        // and the configured language when that is missing too.
        final int separator = language.indexOf('-');
        // For "en-au" the lookup is "en". A locale without a hyphen has no general language to
        // try.
        final Configuration general = separator < 0 ? null : current.byLanguage().get(language.substring(0, separator));

        return general != null ? general : current.standard();
    }

    /**
     * @param file the file to read
     * @return a configuration reading the file, falling back to the bundled English values for
     *     any key missing from it
     */
    private Configuration read(final File file) {
        final YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        // Missing keys always fall back to the bundled English, not to the configured language.
        final InputStream defaults = plugin.getResource(path(FALLBACK));
        if (defaults != null) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        return messages;
    }


    /**
     * Seeds a language file from the jar, leaving one already on disk untouched and doing
     * nothing when the jar does not ship it.
     *
     * @param language the language to seed
     */
    private void saveIfBundled(final String language) {
        if (!file(language).exists() && bundled(language)) {
            // false keeps a file already on disk.
            plugin.saveResource(path(language), false);
        }
    }

    /**
     * @param language a language code
     * @return whether the jar ships the language's file
     */
    private boolean bundled(final String language) {
        // The stream is opened only to test for the file, so it is closed at once.
        try (InputStream resource = plugin.getResource(path(language))) {
            return resource != null;
        } catch (final IOException e) {
            // Only an opened stream is closed, so a failed close still means the jar ships it.
            return true;
        }
    }

    /**
     * @param language a language code
     * @return the file the language's messages live in
     */
    private File file(final String language) {
        return new File(plugin.getDataFolder(), path(language));
    }

    /**
     * Replaces the prefix and the key's placeholders with the values given, in order.
     *
     * @param messages     the file being read, for the prefix
     * @param key          the key being read, for its tags
     * @param message      the message to substitute into
     * @param replacements the values to substitute
     * @return the message with its tags replaced, or an empty string when there is no message
     */
    private static String replace(final Configuration messages, final MessageKey key, final String message, final String... replacements) {
        if (message == null) return "";

        final List<String> tags = key.tags();

        // The prefix goes in first, so tags inside the prefix are replaced along with the
        // message's own.
        String result = message.replace(PREFIX_TAG, messages.getString(PREFIX_PATH, ""));
        // Extra values are ignored, and missing ones leave their tags in place. ADMIN_ENTRY given
        // two values still shows %date%.
        for (int i = 0; i < Math.min(tags.size(), replacements.length); i++) {
            result = result.replace(tags.get(i), replacements[i]);
        }
        return result;
    }

    /**
     * @param language the language to locate
     * @return where the language's messages live, shared by the shipped files and the data folder
     */
    private static String path(final String language) {
        return "lang/" + language + ".yml";
    }
}
