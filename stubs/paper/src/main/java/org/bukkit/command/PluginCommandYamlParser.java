// Stand-in of the Paper API: org.bukkit.command.PluginCommandYamlParser, the commands of a plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        // A null commands map from the description throws a NullPointerException here, where
        // Bukkit returns an empty list.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            if (entry.getKey().contains(":")) {
                Bukkit.getServer().getLogger().severe("Could not load command " + entry.getKey() + " for plugin " + plugin.getName() + ": Illegal Characters");
                continue;
            }
            Map<String, Object> values = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (values.get("description") != null) command.setDescription(values.get("description").toString());
            if (values.get("usage") != null) command.setUsage(values.get("usage").toString());
            List<String> aliases = new ArrayList<>();
            Object alias = values.get("aliases");
            for (Object a : alias instanceof List<?> l ? l : alias == null ? List.of() : List.of(alias)) {
                if (a.toString().contains(":")) {
                    Bukkit.getServer().getLogger().severe("Could not load alias " + a + " for plugin " + plugin.getName() + ": Illegal Characters");
                } else {
                    aliases.add(a.toString());
                }
            }
            command.setAliases(aliases);
            if (values.get("permission") != null) command.setPermission(values.get("permission").toString());
            if (values.get("permission-message") != null) command.setPermissionMessage(values.get("permission-message").toString());
            commands.add(command);
        }
        return commands;
    }
}
