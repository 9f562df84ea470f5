// Stand-in of the Paper API: org.bukkit.util.io.Wrapper, the serialisable map a ConfigurationSerializable travels in.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = -986209235411767547L;

    final LinkedHashMap<String, Object> map;

    private Wrapper(LinkedHashMap<String, Object> map) {
        this.map = map;
    }

    static Wrapper newWrapper(ConfigurationSerializable obj) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(obj.getClass()));
        // A type key inside serialize() replaces the alias here, whereas Bukkit's ImmutableMap
        // builder rejects the duplicate key.
        map.putAll(obj.serialize());
        return new Wrapper(map);
    }
}
