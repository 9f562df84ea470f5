// Stand-in of WorldGuard's Flag: a named value that regions set.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {

    private final String name;

    protected Flag(final String name) {
        if (name == null || !name.matches("[:A-Za-z0-9\\-]{1,40}")) throw new IllegalArgumentException("Invalid flag name used");
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** @return the value where no region sets the flag */
    public T getDefault() {
        return null;
    }
}
