// Stand-in of the Paper server: reads plugin.yml, makes each plug-in's class loader and instance.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginLoader {
    /** What a JavaPlugin being constructed learns about itself. */
    public record Setup(Server server, File file, PluginDescriptionFile description, File dataFolder, URLClassLoader resources) {
    }

    private static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    /** Classes a Spigot server does not have. */
    private static final List<String> PAPER_ONLY = List.of("io.papermc.", "com.destroystokyo.paper.", "net.kyori.",
            "org.bukkit.event.player.PlayerAttemptPickupItemEvent");

    private StandInPluginLoader() {
    }

    public static Setup takeSetup(Class<?> pluginClass) {
        Setup setup = PENDING.get();
        if (setup == null) throw new IllegalStateException("JavaPlugin requires the server's plug-in loader: " + pluginClass.getName());
        PENDING.remove();
        return setup;
    }

    static boolean paperOnly(String name) {
        return PAPER_ONLY.stream().anyMatch(name::startsWith);
    }

    /** The plugin.yml of a jar or a classes folder, or null when it has none. */
    static PluginDescriptionFile describe(Path root) throws IOException, InvalidDescriptionException {
        try (URLClassLoader resources = resources(root); InputStream in = resources.getResourceAsStream("plugin.yml")) {
            return in == null ? null : new PluginDescriptionFile(in);
        }
    }

    static URLClassLoader resources(Path root) throws MalformedURLException {
        return new URLClassLoader(new URL[] {root.toUri().toURL()}, null);
    }

    /** The jar or folder a class-path resource comes from. */
    static Path rootOf(URL resource, String name) throws IOException {
        try {
            if ("jar".equals(resource.getProtocol())) {
                String spec = resource.getPath();
                return Path.of(new URL(spec.substring(0, spec.indexOf("!/"))).toURI());
            }
            Path file = Path.of(resource.toURI());
            for (String ignored : name.split("/")) file = file.getParent();
            return file;
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
    }

    /** The plugin.yml on the class path whose name is the one asked for. */
    static Path findOnClassPath(ClassLoader loader, String name) throws IOException, InvalidDescriptionException {
        Enumeration<URL> all = loader.getResources("plugin.yml");
        while (all.hasMoreElements()) {
            URL url = all.nextElement();
            try (InputStream in = url.openStream()) {
                if (new PluginDescriptionFile(in).getName().equals(name)) return rootOf(url, "plugin.yml");
            }
        }
        throw new IllegalArgumentException("No plugin.yml of a plug-in named " + name + " on the class path");
    }

    /** Constructs the main class in the given loader, telling JavaPlugin who it is. */
    static JavaPlugin instantiate(StandInServer server, Path root, PluginDescriptionFile description, ClassLoader loader)
            throws ReflectiveOperationException, IOException, InvalidDescriptionException {
        File dataFolder = server.pluginsFolder().resolve(description.getName()).toFile();
        if (dataFolder.exists() && !dataFolder.isDirectory()) {
            throw new InvalidDescriptionException("Projected datafolder: `" + dataFolder + "' for " + description.getFullName() + " exists and is not a directory");
        }
        Class<?> main;
        try {
            main = Class.forName(description.getMain(), true, loader);
        } catch (ClassNotFoundException ex) {
            throw new InvalidDescriptionException(ex, "Cannot find main class `" + description.getMain() + "'");
        }
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new InvalidDescriptionException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        PENDING.set(new Setup(server, root.toFile(), description, dataFolder, server.track(resources(root))));
        try {
            return (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /**
     * A plug-in's own classes first, then the server's class path, then the other plug-ins' classes;
     * resources only from its own jar. On a Spigot start the Paper-only classes are not found.
     */
    static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final StandInServer server;

        PluginClassLoader(StandInServer server, Path root, ClassLoader parent) throws MalformedURLException {
            super(new URL[] {root.toUri().toURL()}, parent);
            this.server = server;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Paper-only names are refused here by prefix whenever the server runs as Spigot,
            // while a real Spigot server simply lacks those classes; any class outside these
            // prefixes that is on this class path still loads.
            if (!server.isPaper() && paperOnly(name)) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = own(name);
                if (found == null) {
                    try {
                        found = getParent().loadClass(name);
                    } catch (ClassNotFoundException ex) {
                        for (PluginClassLoader other : server.classLoaders()) {
                            if (other != this && (found = other.own(name)) != null) break;
                        }
                    }
                }
                if (found == null) throw new ClassNotFoundException(name);
                if (resolve) resolveClass(found);
                return found;
            }
        }

        Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                if (found != null) return found;
                if (findResource(name.replace('.', '/') + ".class") == null) return null;
                try {
                    return findClass(name);
                } catch (ClassNotFoundException ex) {
                    return null;
                }
            }
        }

        @Override
        public URL getResource(String name) {
            return findResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return findResources(name);
        }
    }

    static boolean isJar(Path file) {
        return Files.isRegularFile(file) && file.getFileName().toString().endsWith(".jar");
    }
}
