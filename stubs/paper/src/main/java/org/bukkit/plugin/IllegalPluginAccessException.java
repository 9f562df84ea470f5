// Stand-in of the Paper API: org.bukkit.plugin.IllegalPluginAccessException, a disabled plug-in using the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
