// Stand-in of the Paper API: org.bukkit.configuration.serialization.ConfigurationSerialization, objects from maps with an "==" type.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        // Registers the class under its alias only, unlike Paper, which also registers it under
        // its full class name.
        registerClass(clazz, getAlias(clazz));
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        return ALIASES.get(alias);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        SerializableAs alias = clazz.getAnnotation(SerializableAs.class);
        if (alias != null) return alias.value();
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
            if (entry.getValue() == clazz) return entry.getKey();
        }
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) {
            try {
                // Paper fails for an alias that was not registered, while this stub loads a class
                // by that name instead.
                clazz = Class.forName(alias.toString()).asSubclass(ConfigurationSerializable.class);
            } catch (ClassNotFoundException | ClassCastException ex) {
                throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
            }
        }
        return deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers())) return (ConfigurationSerializable) method.invoke(null, args);
                } catch (NoSuchMethodException ignored) {
                    // tries the next way
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getConstructor(Map.class);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException ex) {
            // Failures throw here, while Paper logs them and returns null.
            throw new IllegalArgumentException("Could not call deserialization of " + clazz, ex);
        }
    }
}
