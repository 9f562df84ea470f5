/*
 * Overrides parts of SpigotPlatform for Paper servers: action bars and lore go through Adventure
 * components, MiniMessage tags become legacy strings, and blocked pickups are reported from the
 * pickup-attempt event. All Adventure use sits in the nested AdventureText class, so Spigot's
 * behaviour remains whenever Adventure fails. sendActionBar and setLore fall back to the
 * superclass, and miniMessage returns null after logging a warning. The plugin is kept so
 * listeners can be registered and warnings logged.
 */
package dev.ixnorio.backpacks.paper;

import dev.ixnorio.backpacks.spigot.SpigotPlatform;
import dev.ixnorio.backpacks.util.KeyBinds;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The Paper features: action bars through Adventure, lore with key binds,
 * MiniMessage tags, and handling pickups as soon as they are attempted.
 */
public class PaperPlatform extends SpigotPlatform {

  /**
   * Everything that touches Adventure, kept in its own class so Adventure is
   * only loaded when it is used.
   */
  static final class AdventureText {

    // Reads and writes § codes, hex colours included, and writes key binds as
    // KeyBinds tags.
    private static final LegacyComponentSerializer CODES;

    static {
      // Uses § as the code character and reads and writes hex colours in the §x form with each
      // digit repeated. The flattener writes keybind components as KeyBinds tags, so serialising
      // keeps the key binds.
      CODES = LegacyComponentSerializer.builder()
          .character('§')
          .hexColors()
          .useUnusualXRepeatedCharacterHexFormat()
          .flattener(basicFlattener()
              .mapper(KeybindComponent.class, key -> KeyBinds.tag(key.keybind()))
              .build())
          .build();
    }

    // Looked up reflectively, as not every Adventure version has toBuilder().
    private static ComponentFlattener.Builder basicFlattener() {
      try {
        return (ComponentFlattener.Builder) ComponentFlattener.class.getMethod("toBuilder")
            .invoke(ComponentFlattener.basic());
      } catch (ReflectiveOperationException e) {
        // A LinkageError, like the ExceptionInInitializerError a failing static initialiser
        // raises, is caught by sendActionBar, setLore and miniMessage, which then fall back.
        throw new LinkageError("ComponentFlattener.toBuilder()", e);
      }
    }

    // Turns key bind tags back into keybind components.
    private static final TextReplacementConfig KEYS = TextReplacementConfig.builder()
        .match(KeyBinds.TAG)
        .replacement((match, built) -> Component.keybind(match.group(1)))
        .build();

    private AdventureText() {}

    // Lines with colour codes are shown without the default lore italics.
    static Component loreLine(String line) {
      // Codes are read first, then each KeyBinds tag is replaced by a keybind component named by
      // the tag's first group.
      var text = CODES.deserialize(line).replaceText(KEYS);
      // Checked on the raw line: lines without codes keep the client's default italics, and
      // decorationIfAbsent leaves an explicit italic setting alone.
      return line.indexOf('§') < 0
          ? text
          : text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static void setLore(ItemMeta meta, List<String> lore) {
      meta.lore(lore.stream().map(AdventureText::loreLine).toList());
    }

    // Turns MiniMessage tags into § codes, so the result is still a legacy string.
    static String format(String text) {
      // Parses MiniMessage into a component and writes it back as § codes, e.g. "<red>x" becomes
      // "§cx".
      return CODES.serialize(MiniMessage.miniMessage().deserialize(text));
    }

    private static void sendActionBar(Player player, String text) {
      player.sendActionBar(CODES.deserialize(text));
    }
  }

  private final Plugin plugin;

  public PaperPlatform(Plugin plugin) {
    super(plugin);
    this.plugin = plugin;
  }

  @Override
  public String name() {
    return "Paper";
  }

  @Override
  public void sendActionBar(Player player, String text) {
    try {
      AdventureText.sendActionBar(player, text);
    } catch (RuntimeException | LinkageError e) {
      // Falls back to the Spigot way of sending action bars when Adventure can't be used.
      super.sendActionBar(player, text);
    }
  }

  @Override
  public void setLore(ItemMeta meta, List<String> lore) {
    // Lore without key binds is set directly, so Adventure is never loaded for it.
    if (lore.stream().noneMatch(KeyBinds::hasKeys)) {
      meta.setLore(lore);
      return;
    }
    try {
      AdventureText.setLore(meta, lore);
    } catch (RuntimeException | LinkageError e) {
      // Falls back to the Spigot way of setting lore when Adventure can't be used.
      super.setLore(meta, lore);
    }
  }

  @Override
  public boolean onBlockedPickup(BiConsumer<Player, Item> whenBlocked) {
    // Registers a new listener on every call; returning true tells the caller the pickup attempts
    // are handled.
    Bukkit.getPluginManager().registerEvents(new BlockedPickupListener(whenBlocked), plugin);
    return true;
  }

  @Override
  public UnaryOperator<String> miniMessage() {
    try {
      // The test call loads AdventureText and MiniMessage now, so a failure is caught here and not
      // on first real use.
      AdventureText.format("<red>test");
      return AdventureText::format;
    } catch (RuntimeException | LinkageError e) {
      // MiniMessage is missing or can't be used here.
      plugin.getLogger().log(Level.WARNING,
          "MiniMessage tags can't be used on this server, only colour codes", e);
      // Returns null, not a formatter, when MiniMessage can't be used.
      return null;
    }
  }

  /**
   * Calls the handler when a player attempts to pick up an item and none of it
   * can be taken.
   */
  public static final class BlockedPickupListener implements Listener {

    private final BiConsumer<Player, Item> whenBlocked;

    private BlockedPickupListener(BiConsumer<Player, Item> whenBlocked) {
      this.whenBlocked = whenBlocked;
    }

    /**
     * Runs after lower priorities and is skipped when another listener has already cancelled the
     * attempt.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAttempt(PlayerAttemptPickupItemEvent event) {
      // Blocked means nothing of the stack can be taken: with a stack of 16, remaining 16 calls
      // the handler, but remaining 10 means 6 are picked up and nothing is called.
      if (event.getRemaining() >= event.getItem().getItemStack().getAmount()) {
        whenBlocked.accept(event.getPlayer(), event.getItem());
      }
    }
  }
}
