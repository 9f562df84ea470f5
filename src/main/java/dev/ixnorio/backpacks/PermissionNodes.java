/*
 * Checks this plugin's permission nodes through a predicate the caller supplies, so it works with
 * any permission source. canUse and canCraft both go through hasFor, which accepts backpacks.*,
 * backpacks.action.* or the node for that one backpack type. limitOf scans granted permission
 * entries for the highest backpacks.limit value.
 */
package dev.ixnorio.backpacks;

import java.util.Map;
import java.util.function.Predicate;

/**
 * The permission nodes of this plugin.
 *
 * <p>
 * Using and crafting can be granted per backpack, {@link #canUse} and {@link #canCraft}
 * show whether one backpack is allowed: the backpack id goes behind the action,
 * {@code backpacks.use.<id>} for example, and {@code *} stands for all of them.
 */
public final class PermissionNodes {

    /** To open a backpack. */
    public static final String USE = "backpacks.use";

    /** To give a backpack to someone. */
    public static final String GIVE = "backpacks.give";

    /** To see the commands of /backpack. */
    public static final String HELP = "backpacks.help";

    /** To reload the plugin with /backpack reload. */
    public static final String RELOAD = "backpacks.reload";

    /** To check for an update and download the newest file. */
    public static final String UPDATE = "backpacks.update";

    /** The permission that admin commands need. */
    public static final String ADMIN = "backpacks.admin";

    /** The limit of a player: {@code backpacks.limit.3} allows three, {@code backpacks.limit.*} takes away the limit. */
    public static final String LIMIT_PREFIX = "backpacks.limit.";

    /** All of the permissions at once. */
    private static final String ALL = "backpacks.*";

    /**
     * Holds only constants and static checks, so it is never instantiated.
     */
    private PermissionNodes() {
    }

    /** @return if the permissions allow one to open the given backpack */
    public static boolean canUse(final Predicate<String> has, final String typeId) {
        return hasFor(has, "use", typeId);
    }

    /** @return if the permissions allow one to craft the given backpack */
    public static boolean canCraft(final Predicate<String> has, final String typeId) {
        return hasFor(has, "craft", typeId);
    }

    /**
     * @return the limit that the given permissions grant, the biggest when several are set
     *
     * <p>
     * A suffix behind {@code backpacks.limit.} that is neither a number nor {@code *} is skipped.
     */
    public static int limitOf(final Iterable<Map.Entry<String, Boolean>> permissions) {
        // Starts at 0, so a player with no limit node gets a limit of 0.
        int limit = 0;

        for (final var permission : permissions) {
            final String node = permission.getKey();

            // Entries set to false are skipped, so a negated limit node grants nothing.
            if (!permission.getValue() || !node.startsWith(LIMIT_PREFIX)) {
                continue;
            }

            final String value = node.substring(LIMIT_PREFIX.length());

            // A wildcard ends the scan at once with Integer.MAX_VALUE, whatever numbers came
            // before it.
            if (value.equals("*")) {
                return Integer.MAX_VALUE;
            }

            try {
                // Keeps the largest: backpacks.limit.3 and backpacks.limit.5 give 5, and
                // backpacks.limit.abc is skipped. A negative number can never bring the result
                // below 0.
                limit = Math.max(limit, Integer.parseInt(value));
            } catch (final NumberFormatException ignored) {
                // Not a number, so not a limit.
            }
        }

        return limit;
    }

    private static boolean hasFor(final Predicate<String> has, final String action, final String typeId) {
        // ALL.replace turns backpacks.* into backpacks.use.* for the use action. So canUse with
        // typeId small tests backpacks.*, backpacks.use.* and backpacks.use.small in that order,
        // stopping at the first match.
        return has.test(ALL) || has.test(ALL.replace("*", action + ".*")) || has.test("backpacks." + action + "." + typeId);
    }
}
