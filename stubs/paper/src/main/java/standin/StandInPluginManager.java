// Stand-in of the Paper server: the plug-in manager, events by priority, permissions from plugin.yml.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private volatile long permissionsVersion;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) throw new IllegalStateException("Ambiguous plugin name `" + plugin.getName() + "'");
        plugins.put(plugin.getName(), plugin);
    }

    /** Changes whenever the server's permissions change, so players and the console compute theirs again. */
    public long permissionsVersion() {
        return permissionsVersion;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlerList(eventClass).register(new RegisteredListener(listener, (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable ex) {
                    throw new EventException(ex);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the class that declares getHandlerList(), this event's or a super class's. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // looks at the super class
            } catch (ReflectiveOperationException ex) {
                throw new IllegalPluginAccessException(ex.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (Permission perm : plugin.getDescription().getPermissions()) {
            try {
                addPermission(perm);
            } catch (IllegalArgumentException ex) {
                server.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName() + " tried to register permission '"
                        + perm.getName() + "' but it's already registered", ex);
            }
        }
        List<Command> commands = PluginCommandYamlParser.parse(plugin);
        server.register(plugin.getName(), commands);
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        // Disabling here cancels the plug-in's tasks and removes its listeners only, while a real
        // server also unregisters its services and its plug-in messaging channels.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        try {
            Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(plugin, enabled);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) throw new IllegalArgumentException("The permission " + name + " is already defined!");
        permissions.put(name, perm);
        permissionsVersion++;
    }

    @Override
    public Set<Permission> getDefaultPermissions(boolean op) {
        Set<Permission> result = new HashSet<>();
        for (Permission perm : permissions.values()) {
            if (perm.getDefault().getValue(op)) result.add(perm);
        }
        return result;
    }

    List<Plugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    void clear() {
        plugins.clear();
        permissions.clear();
        permissionsVersion++;
    }
}
