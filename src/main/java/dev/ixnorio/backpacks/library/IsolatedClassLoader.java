/*
 * A class loader over the jars of one downloaded driver. It looks in those jars before it asks its
 * parent, so the driver's classes are its own and never mix with another copy on the server. The
 * one plugin class that uses the driver is defined here too, from the plugin's own class file, so
 * its imports resolve against the driver's jars; every other plugin class comes from the parent.
 */
package dev.ixnorio.backpacks.library;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

/**
 * A class loader over a driver's jars that looks there before asking its parent, so the driver's
 * classes are its own. The one plugin class named {@code own} is defined here as well, from the
 * plugin's class file, so its imports of the driver resolve against these jars; every other class
 * of the plugin still comes from the parent.
 */
public final class IsolatedClassLoader extends URLClassLoader {

  private final String own;

  public IsolatedClassLoader(List<Path> files, ClassLoader parent, String own) {
    super(urls(files), parent);
    this.own = own;
  }

  private static URL[] urls(List<Path> files) {
    var urls = new URL[files.size()];
    for (var i = 0; i < urls.length; i++) {
      try {
        urls[i] = files.get(i).toUri().toURL();
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(files.get(i).toString(), e);
      }
    }
    return urls;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      var found = findLoadedClass(name);
      if (found == null && name.equals(own)) {
        found = defineOwn(name);
      }
      if (found == null) {
        try {
          found = findClass(name);
        } catch (ClassNotFoundException notInJars) {
          return super.loadClass(name, resolve);
        }
      }
      if (resolve) {
        resolveClass(found);
      }
      return found;
    }
  }

  private Class<?> defineOwn(String name) throws ClassNotFoundException {
    try (var in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
      if (in == null) {
        throw new ClassNotFoundException(name);
      }
      var bytes = in.readAllBytes();
      return defineClass(name, bytes, 0, bytes.length, IsolatedClassLoader.class.getProtectionDomain());
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }
}
