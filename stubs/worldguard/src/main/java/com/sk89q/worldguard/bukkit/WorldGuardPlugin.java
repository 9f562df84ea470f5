// Stand-in of WorldGuard's plug-in: closes the flag registry when it enables, and runs /rg flag.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    @Override
    public void onLoad() {
        WorldGuard.getInstance().setPlatform(new BukkitWorldGuardPlatform());
    }

    @Override
    public void onEnable() {
        // Flags are taken while the server loads its plug-ins, up to here.
        ((SimpleFlagRegistry) WorldGuard.getInstance().getFlagRegistry()).setInitialized(true);
    }

    @Override
    public void onDisable() {
        WorldGuard.getInstance().disable();
    }

    public LocalPlayer wrapPlayer(final Player player) {
        return new BukkitPlayer(this, player);
    }

    /** {@code /rg flag [-w <world>] <region> <flag> [allow|deny|none]}; without a value the flag is removed. */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        List<String> rest = Arrays.asList(args);
        if (rest.isEmpty() || !(rest.getFirst().equalsIgnoreCase("flag") || rest.getFirst().equalsIgnoreCase("f"))) {
            sender.sendMessage("Usage: /" + label + " flag [-w <world>] <region> <flag> [allow|deny|none]");
            return true;
        }
        rest = rest.subList(1, rest.size());
        World world = sender instanceof Player player ? player.getWorld() : null;
        // Only -w is read, and only right after the subcommand; WorldGuard's own command also
        // takes -g, -e and -h.
        if (rest.size() >= 2 && rest.getFirst().equals("-w")) {
            world = Bukkit.getWorld(rest.get(1));
            if (world == null) {
                sender.sendMessage("No world by the exact name '" + rest.get(1) + "'.");
                return true;
            }
            rest = rest.subList(2, rest.size());
        }
        if (world == null) {
            sender.sendMessage("Please specify the world with -w world_name.");
            return true;
        }
        if (rest.size() < 2) {
            sender.sendMessage("Usage: /" + label + " flag [-w <world>] <region> <flag> [allow|deny|none]");
            return true;
        }

        // Each world's manager in this stub holds only __global__, so any other region name ends
        // in the not-found message.
        final ProtectedRegion region = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(world)).getRegion(rest.getFirst());
        if (region == null) {
            sender.sendMessage("No region could be found with the name of '" + rest.getFirst() + "'.");
            return true;
        }
        if (!sender.hasPermission("worldguard.region.flag.regions." + region.getId())) {
            sender.sendMessage("You don't have permission for this area.");
            return true;
        }
        final Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(rest.get(1));
        if (flag == null) {
            sender.sendMessage("Unknown flag specified: " + rest.get(1));
            return true;
        }
        if (!(flag instanceof StateFlag state)) {
            sender.sendMessage("This stand-in of WorldGuard sets state flags only.");
            return true;
        }

        if (rest.size() == 2) {
            region.setFlag(state, null);
            sender.sendMessage("Region flag " + flag.getName() + " removed from '" + region.getId() + "'.");
            return true;
        }
        final String input = String.join(" ", rest.subList(2, rest.size())).toLowerCase(Locale.ROOT);
        final StateFlag.State value;
        switch (input) {
            case "allow" -> value = StateFlag.State.ALLOW;
            case "deny" -> value = StateFlag.State.DENY;
            case "none" -> value = null;
            default -> {
                sender.sendMessage("Expected none/allow/deny but got '" + input + "'");
                return true;
            }
        }
        region.setFlag(state, value);
        sender.sendMessage("Region flag " + flag.getName() + " set on '" + region.getId() + "' to '" + (value == null ? "none" : value) + "'.");
        return true;
    }
}
