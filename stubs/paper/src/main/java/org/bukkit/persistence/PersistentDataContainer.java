// Stand-in of the Paper API: org.bukkit.persistence.PersistentDataContainer (standin.StandInDataContainer implements it).
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Paper's interface can also write a whole container to bytes and read it back; this one cannot.
 */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

    boolean isEmpty();

    void copyTo(PersistentDataContainer other, boolean replace);

    PersistentDataAdapterContext getAdapterContext();
}
