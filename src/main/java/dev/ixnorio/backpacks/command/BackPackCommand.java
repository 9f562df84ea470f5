/*
 * Handles the /backpack command: a bare call opens the recipe menu, and otherwise the first
 * argument is matched by prefix against a fixed table of sub-commands. Each table entry carries
 * its permission, whether console is refused, a handler and an optional tab completer, so dispatch
 * and completion share one lookup. Handlers either answer at once or hand work to the platform
 * scheduler, the saved-backpack service or the storage request queue, which call back with results
 * later. Messages produced off the calling thread are sent back through the platform so they reach
 * the sender on its owning thread.
 */
package dev.ixnorio.backpacks.command;

import dev.ixnorio.backpacks.BackPacksPlus;
import dev.ixnorio.backpacks.PermissionNodes;
import dev.ixnorio.backpacks.admin.BackPackBrowser;
import dev.ixnorio.backpacks.admin.SavedBackPacks;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.menu.RecipeMenu;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.session.SessionManager;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.update.Release;
import dev.ixnorio.backpacks.update.Updater;
import dev.ixnorio.backpacks.util.Inventories;
import dev.ixnorio.backpacks.util.Text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.StringUtil;

/**
 * Single command handler for {@code /backpack}.
 *
 * <ul>
 *   <li>{@link #onCommand}: bare `/backpack` (open recipe menu), sub-command
 *       dispatch and unknown sub-commands (incorrect args).
 *   <li>{@link #onTabComplete}: dispatches by partial-name match plus a per-sub
 *       tab-suggestion supplier.
 * </ul>
 */
public final class BackPackCommand implements TabExecutor {

  /**
   * Collaborators are final and set once in the constructor; the handlers only read them.
   */
  private final Platform platform;
  private final BackPackRegistry registry;
  private final BackPackItems items;
  private final Messages messages;
  private final SessionManager sessions;
  private final SavedBackPacks saved;
  private final BackPackBrowser browser;
  private final RecipeMenu recipeMenu;
  private final Updater updater;
  private final BackPacksPlus plugin;

  /**
   * Per-sub-command dispatch entry. The {@code permission} is the node that
   * gates entry; {@code playersOnly} short-circuits console before {@code run}
   * (so handlers can cast safely); {@code run} is invoked when the sub matched
   * and the sender has the permission; {@code complete} supplies tab suggestions
   * (null for sub-commands without any).
   */
  record SubCommand(String name, String permission, boolean playersOnly,
      BiConsumer<CommandSender, String[]> run, Function<String[], List<String>> complete) {}

  /** Registered sub-commands in display order (drives both dispatch and tab completion). */
  final List<SubCommand> subCommands;

  /** Wires the command to the plugin's runtime collaborators. */
  public BackPackCommand(BackPacksPlus plugin, Platform platform, BackPackRegistry registry,
      BackPackItems items, SessionManager sessions, SavedBackPacks saved, BackPackBrowser browser,
      RecipeMenu recipeMenu, Updater updater, Messages messages) {
    this.plugin = plugin;
    this.platform = platform;
    this.registry = registry;
    this.items = items;
    this.sessions = sessions;
    this.saved = saved;
    this.browser = browser;
    this.recipeMenu = recipeMenu;
    this.updater = updater;
    this.messages = messages;

    // Order matters: subCommand returns the first name starting with the typed text, so "re"
    // resolves to reload rather than restore, and "p" to purge.
    this.subCommands = List.of(
        new SubCommand("give", PermissionNodes.GIVE, false,
            this::give, this::completeGive),
        new SubCommand("help", PermissionNodes.HELP, false,
            (sender, args) -> help(sender), null),
        new SubCommand("open", PermissionNodes.USE, true,
            (sender, args) -> open(sender), null),
        new SubCommand("reload", PermissionNodes.RELOAD, false,
            (sender, args) -> reload(sender), null),
        new SubCommand("restore", PermissionNodes.ADMIN, false,
            this::restore, BackPackCommand::completeOwner),
        new SubCommand("purge", PermissionNodes.ADMIN, false,
            this::purge, null),
        new SubCommand("view", PermissionNodes.ADMIN, false,
            this::view, BackPackCommand::completeOwner),
        new SubCommand("update", PermissionNodes.UPDATE, false,
            (sender, args) -> update(sender), null));
  }

  /**
   * Always returns true, including on errors, because the handlers send their own messages and
   * Bukkit would otherwise print the command's usage text.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // An empty first argument counts as a bare call; without this check an empty prefix would
    // match give, the first entry.
    if (args.length == 0 || args[0].isEmpty()) {
      if (sender instanceof Player player) {
        if (allowed(sender, PermissionNodes.USE)) {
          recipeMenu.open(player);
        }
      } else {
        messages.send(sender, MessageKey.NO_CONSOLE);
      }
      return true;
    }

    SubCommand subCommand = subCommand(args[0]);
    if (subCommand == null) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
      return true;
    }
    // The console check runs before the permission check, so a console sender gets NO_CONSOLE even
    // without the node, and players-only handlers can cast the sender to Player.
    if (subCommand.playersOnly() && !(sender instanceof Player)) {
      messages.send(sender, MessageKey.NO_CONSOLE);
      return true;
    }
    // allowed already sends the permission message, so a denied sender gets no further output.
    if (!allowed(sender, subCommand.permission())) {
      return true;
    }
    // The full args array is passed on, so handlers read their own parameters starting at index 1.
    subCommand.run().accept(sender, args);
    return true;
  }

  /** Resolves the first dispatch entry whose name starts with {@code typed}, or null. */
  SubCommand subCommand(String typed) {
    // Lowercased with the root locale so matching does not depend on the server's default locale;
    // registered names are all lowercase.
    String start = typed.toLowerCase(Locale.ROOT);
    return subCommands.stream()
        .filter(sub -> sub.name().startsWith(start))
        .findFirst()
        .orElse(null);
  }

  // ── Tab completion ────────────────────────────────────────────────

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String label,
      String[] args) {
    // Only sub-commands the sender may use are offered, so hidden commands are not revealed
    // through completion.
    if (args.length == 1) {
      return complete(args[0], subCommands.stream()
          .filter(sub -> sender.hasPermission(sub.permission()))
          .map(SubCommand::name)
          .toList());
    }

    // Later arguments resolve the sub-command by the same prefix rule, so "/backpack g leather"
    // completes like give.
    SubCommand subCommand = subCommand(args[0]);
    if (subCommand == null || subCommand.complete() == null) {
      return List.of();
    }
    if (!sender.hasPermission(subCommand.permission())) {
      return List.of();
    }
    return subCommand.complete().apply(args);
  }

  private static List<String> completeOwner(String[] args) {
    // Only the owner position is completed; e.g. for "/backpack view St" args has length 2 and
    // online names starting with "St" are returned.
    return args.length == 2 ? complete(args[1], onlineNames()) : List.of();
  }

  private List<String> completeGive(String[] args) {
    // args.length is the position being typed: 2 is the backpack type key, 3 the target player, 4
    // the amount, offered as 1 through 64 to match the limit give enforces.
    return switch (args.length) {
      case 2 -> complete(args[1], registry.all().stream().map(BackPackType::key).toList());
      case 3 -> complete(args[2], onlineNames());
      case 4 -> complete(args[3],
          IntStream.rangeClosed(1, 64).mapToObj(Integer::toString).toList());
      default -> List.of();
    };
  }

  private static List<String> onlineNames() {
    return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
  }

  private static List<String> complete(String typed, List<String> options) {
    // copyPartialMatches matches the typed text as a case-insensitive prefix and adds the hits to
    // the new list.
    return StringUtil.copyPartialMatches(typed, options, new ArrayList<>());
  }

  // ── Shared helpers ────────────────────────────────────────────────

  /** The permission gate; tells the sender when the permission is missing. */
  private boolean allowed(CommandSender sender, String permission) {
    if (sender.hasPermission(permission)) {
      return true;
    }
    messages.send(sender, MessageKey.PERMISSION_COMMAND);
    return false;
  }

  // ── Sub-commands ──────────────────────────────────────────────────

  private void reload(CommandSender sender) {
    // plugin.reload returns null on success; any other value is passed into RELOAD_FAILED as its
    // replacement.
    String unreadable = plugin.reload();
    if (unreadable == null) {
      messages.send(sender, MessageKey.RELOAD);
    } else {
      messages.send(sender, MessageKey.RELOAD_FAILED, unreadable);
    }
  }

  private void update(CommandSender sender) {
    // The update check and install run off the main thread, so every reply goes through tell
    // instead of messaging the sender directly.
    platform.runAsync(() -> {
      try {
        List<Release> newer = updater.newer();
        if (newer.isEmpty()) {
          tell(sender, MessageKey.UPDATE_LATEST, updater.current());
          return;
        }
        // Only the first entry of the newer list is installed; its version string is reused for
        // both progress messages.
        String version = newer.get(0).version();
        tell(sender, MessageKey.UPDATE_DOWNLOADING, version);
        updater.install(newer.get(0));
        tell(sender, MessageKey.UPDATE_READY, version);
      } catch (IOException | RuntimeException e) {
        plugin.getLogger().warning("Cannot update: " + e);
        tell(sender, MessageKey.UPDATE_FAILED);
      }
    });
  }

  /** Sends a message from an async task on the thread that owns the sender. */
  private void tell(CommandSender sender, MessageKey key, String... replacements) {
    Runnable send = () -> messages.send(sender, key, replacements);
    if (sender instanceof Player player) {
      // Players are messaged on their own scheduler, everything else on the global one.
      platform.runFor(player, send);
    } else {
      platform.runGlobal(send);
    }
  }

  private void help(CommandSender sender) {
    messages.sendList(sender, MessageKey.HELP);
  }

  /** Opens the backpack held in either hand or worn on the chest, in that order. */
  private void open(CommandSender sender) {
    Player player = (Player) sender;
    // The short-circuit && stops at the first slot that opens, so a main-hand backpack wins over
    // an off-hand or chest one.
    if (!sessions.openFrom(player, EquipmentSlot.HAND)
        && !sessions.openFrom(player, EquipmentSlot.OFF_HAND)
        && !sessions.openFrom(player, EquipmentSlot.CHEST)) {
      messages.send(sender, MessageKey.NO_BACKPACK);
    }
  }

  private void give(CommandSender sender, String[] args) {
    // The type and target are required; the amount is optional and defaults to 1.
    if (args.length < 3) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
      return;
    }
    BackPackType type = registry.get(args[1]);
    if (type == null) {
      messages.send(sender, MessageKey.NOT_FOUND, args[1]);
      return;
    }
    Player target = Bukkit.getPlayerExact(args[2]);
    if (target == null) {
      messages.send(sender, MessageKey.OFFLINE_PLAYER, args[2]);
      return;
    }
    // A non-numeric amount parses to -1 and fails the range check below, giving INCORRECT_ARGS
    // instead of an exception.
    int amount = args.length > 3 ? parseNumber(args[3]) : 1;
    if (amount < 1 || amount > 64) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
      return;
    }
    // Items are given on the target's thread; e.g. "/backpack give small Steve 3" creates three
    // separate items, each placed in the inventory or dropped.
    platform.runFor(target, () -> {
      for (int i = 0; i < amount; i++) {
        Inventories.giveOrDrop(target, items.create(type));
      }
      String count = Integer.toString(amount);
      messages.send(target, MessageKey.BACKPACK_RECEIVE, count, type.displayName());
      // When the sender gives to themselves only the receive message is sent, not a second give
      // message.
      if (!sender.equals(target)) {
        messages.send(sender, MessageKey.BACKPACK_GIVE, target.getDisplayName(), count,
            type.displayName());
      }
    });
  }

  private void view(CommandSender sender, String[] args) {
    if (args.length < 2) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
      return;
    }
    String owner = args[1];
    // Two arguments from a player open the browser at page 0; from the console the saved list is
    // printed as text instead.
    if (args.length == 2 && sender instanceof Player admin) {
      browser.open(admin, owner, 0);
      return;
    }
    if (args.length == 2) {
      saved.list(sender, owner, stored -> list(sender, owner, stored));
      return;
    }
    // Choosing one backpack needs an inventory view, so only a player can do it; a console sender
    // with three arguments reaches NO_CONSOLE.
    if (sender instanceof Player admin) {
      saved.list(sender, owner, stored -> {
        BackPackStorage.Stored chosen = choose(sender, owner, stored, args[2]);
        if (chosen != null) {
          saved.view(admin, chosen, null);
        }
      });
      return;
    }
    messages.send(sender, MessageKey.NO_CONSOLE);
  }

  /** Prints the owner's saved backpacks as a numbered list. */
  private void list(CommandSender sender, String owner, List<BackPackStorage.Stored> stored) {
    // isNone handles the empty case by messaging the sender, and stops the header from
    // printing for no entries.
    if (saved.isNone(sender, owner, stored)) {
      return;
    }
    messages.send(sender, MessageKey.ADMIN_HEADER, owner);
    for (int i = 0; i < stored.size(); i++) {
      BackPackStorage.Stored backPack = stored.get(i);
      BackPackType type = sessions.typeOf(backPack.type());
      // Numbers start at 1 to match the positions find accepts; an unknown type key falls back to
      // the raw stored key.
      String line = messages.get(sender, MessageKey.ADMIN_ENTRY, Integer.toString(i + 1),
          type == null ? backPack.type() : type.displayName(), Text.date(backPack.updated()));
      // A lost time of zero or less means the backpack is not marked lost, so no suffix is
      // appended.
      String lost = backPack.lost() <= 0L ? ""
          : " " + messages.get(sender, MessageKey.ADMIN_LOST, Text.date(backPack.lost()));
      sender.sendMessage(line + " " + backPack.id() + lost);
    }
  }

  private BackPackStorage.Stored choose(CommandSender sender, String owner,
      List<BackPackStorage.Stored> stored, String typed) {
    if (saved.isNone(sender, owner, stored)) {
      return null;
    }
    // A failed match reports INCORRECT_ARGS here, so callers only need to check for null.
    BackPackStorage.Stored chosen = find(stored, typed);
    if (chosen == null) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
    }
    return chosen;
  }

  /** Finds a saved backpack by its id, or by its 1-based position in the list. */
  static BackPackStorage.Stored find(List<BackPackStorage.Stored> stored, String typed) {
    // An id match is tried first, so a typed id is never read as a list position.
    for (BackPackStorage.Stored backPack : stored) {
      if (backPack.id().toString().equalsIgnoreCase(typed)) {
        return backPack;
      }
    }
    int number = parseNumber(typed);
    // Positions are 1-based; e.g. "2" with three entries returns stored.get(1), while "0", "4" or
    // non-numbers return null.
    return number >= 1 && number <= stored.size() ? stored.get(number - 1) : null;
  }

  private void restore(CommandSender sender, String[] args) {
    if (args.length < 3) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
      return;
    }
    String owner = args[1];
    // The receiver is resolved before the stored list is fetched; a null result ends the command,
    // with saved.receiver left to tell the sender why.
    Player receiver = saved.receiver(sender, owner);
    if (receiver == null) {
      return;
    }
    // The choice and restore run in the callback, after the owner's backpacks have been loaded.
    saved.list(sender, owner, stored -> {
      BackPackStorage.Stored chosen = choose(sender, owner, stored, args[2]);
      if (chosen != null) {
        saved.restore(sender, receiver, owner, chosen);
      }
    });
  }

  /** Counts saved backpacks older than the given days, or deletes them with "confirm". */
  private void purge(CommandSender sender, String[] args) {
    // Missing or non-numeric days become 0 or -1 and are rejected, so the cutoff is always at
    // least one day back.
    int days = args.length < 2 ? 0 : parseNumber(args[1]);
    if (days < 1) {
      messages.send(sender, MessageKey.INCORRECT_ARGS);
      return;
    }
    // For 30 days the cutoff is now minus 2,592,000,000 ms; backpacks saved before it are counted
    // or deleted.
    long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    String period = Integer.toString(days);
    // Without the literal "confirm" as the third argument the command only previews the count, so
    // a deletion needs that explicit extra word.
    if (args.length > 2 && args[2].equalsIgnoreCase("confirm")) {
      sessions.requests().ask(sender, storage -> storage.deleteSavedBefore(before),
          deleted -> messages.send(sender, MessageKey.ADMIN_PURGED, deleted.toString(), period));
    } else {
      sessions.requests().ask(sender, storage -> storage.countSavedBefore(before),
          count -> messages.send(sender, MessageKey.ADMIN_PURGE_PREVIEW, count.toString(),
              period));
    }
  }

  /** Parses an integer, returning -1 when the text is not a number. */
  private static int parseNumber(String text) {
    // Integer.parseInt also rejects values outside the int range, so they return -1 as well.
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
