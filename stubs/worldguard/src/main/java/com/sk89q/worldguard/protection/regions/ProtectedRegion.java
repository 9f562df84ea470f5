// Stand-in of WorldGuard's ProtectedRegion: a region with the flag values set on it.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ProtectedRegion {

    public static final String GLOBAL_REGION = "__global__";

    private final String id;
    private final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

    ProtectedRegion(final String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(final T flag) {
        return (V) flags.get(flag);
    }

    /** A null value removes the flag from the region. */
    public <T extends Flag<V>, V> void setFlag(final T flag, final V val) {
        if (val == null) flags.remove(flag);
        else flags.put(flag, val);
    }
}
