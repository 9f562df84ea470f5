// Stand-in of the Paper server: the PersistentDataContainer of items, players and entities, holding primitive values by key.
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A container that holds values as Java objects in key order, rather than as NBT tags, converting
 * through the type on each set and get.
 */
public final class StandInDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "The key cannot be null");
        Objects.requireNonNull(value, "The value cannot be null");
        values.put(key, copy(type.toPrimitive(value, this)));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(value)), this);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value == null ? defaultValue : value;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void copyTo(PersistentDataContainer other, boolean replace) {
        StandInDataContainer target = (StandInDataContainer) other;
        values.forEach((key, value) -> {
            if (replace || !target.values.containsKey(key)) target.values.put(key, copy(value));
        });
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return this;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new StandInDataContainer();
    }

    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copyTo(copy, true);
        return copy;
    }

    /** The values by key string, for serialising. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), copy(value)));
        return out;
    }

    public static StandInDataContainer deserialize(Map<?, ?> map) {
        StandInDataContainer data = new StandInDataContainer();
        map.forEach((key, value) -> data.values.put(NamespacedKey.fromString(key.toString()), copy(value)));
        return data;
    }

    /**
     * Only byte, int and long arrays are cloned; any other value, such as a nested container, is
     * stored and returned as the same object, unlike Paper, which copies everything into tags.
     */
    private static Object copy(Object value) {
        if (value instanceof byte[] b) return b.clone();
        if (value instanceof int[] i) return i.clone();
        if (value instanceof long[] l) return l.clone();
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer other) || !values.keySet().equals(other.values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), other.values.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            hash += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return hash;
    }

    @Override
    public String toString() {
        return serialize().toString();
    }
}
