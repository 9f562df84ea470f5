// Stand-in of PlaceholderAPI's plug-in: holds the expansions and runs /papi parse.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static PlaceholderAPIPlugin instance;

    private LocalExpansionManager localExpansionManager = new LocalExpansionManager();

    public PlaceholderAPIPlugin() {
        instance = this;
    }

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    public LocalExpansionManager getLocalExpansionManager() {
        return localExpansionManager;
    }

    @Override
    public void onDisable() {
        localExpansionManager = new LocalExpansionManager();
    }

    /** {@code /papi parse <me|player> <text>}: sends the text with its placeholders set for that player. */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Only the parse subcommand is handled, and anything else gets this usage line, unlike
        // PlaceholderAPI, whose /papi command has many more subcommands.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /" + label + " parse <player> <text>");
            return true;
        }
        if (!sender.hasPermission("placeholderapi.parse")) {
            sender.sendMessage("You do not have permission to do this!");
            return true;
        }
        final OfflinePlayer target;
        if (args[1].equalsIgnoreCase("me")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("You must be a player to use this command.");
                return true;
            }
            target = player;
        } else {
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("Failed to find player: " + args[1]);
                return true;
            }
        }
        sender.sendMessage(PlaceholderAPI.setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
