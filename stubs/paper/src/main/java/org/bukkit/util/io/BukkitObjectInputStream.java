// Stand-in of the Paper API: org.bukkit.util.io.BukkitObjectInputStream, reading back what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import standin.StandInItemMeta;

public class BukkitObjectInputStream extends ObjectInputStream {
    static {
        StandInItemMeta.register();
    }

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        super.enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper wrapper) {
            try {
                // A null result is passed on here, whereas Bukkit turns it into this IOException.
                obj = ConfigurationSerialization.deserializeObject(wrapper.map);
            } catch (Throwable ex) {
                throw new IOException("Failed to deserialize object", ex);
            }
        }
        return super.resolveObject(obj);
    }
}
