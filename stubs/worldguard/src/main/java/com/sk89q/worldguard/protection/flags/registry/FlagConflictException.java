// Stand-in of WorldGuard's FlagConflictException: a flag name that is taken already.
package com.sk89q.worldguard.protection.flags.registry;

public class FlagConflictException extends RuntimeException {

    public FlagConflictException(final String message) {
        super(message);
    }
}
