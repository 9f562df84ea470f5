// Stand-in of the Paper API: org.bukkit.Keyed, something with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
