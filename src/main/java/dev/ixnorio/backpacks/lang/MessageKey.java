/*
 * Maps each message the plugin sends to its path in a language file and the tags it fills.
 * Messages looks the path up in the file picked for the reader and swaps %prefix% for that file's
 * Prefix value. It then replaces each tag with the value at the same index, ignoring any extra
 * values or tags, since the loop stops at the shorter list.
 */
package dev.ixnorio.backpacks.lang;

import java.util.List;

/**
 * Every message the plugin can send.
 *
 * <p>Each entry carries its path in the language file and the placeholders it accepts, in the
 * order their values are passed. A tag that is not listed is left in the message as it stands.
 */
public enum MessageKey {

    // general
    PERMISSION_COMMAND("General.Permission"),
    PERMISSION_CRAFT("General.CraftPerm"),
    PERMISSION_USE("General.Use"),
    REGION_DENIED("General.Region"),
    OFFLINE_PLAYER("General.Offline-Player", "%player%"),
    RELOAD("General.Reload"),
    RELOAD_FAILED("General.ReloadFailed", "%file%"),
    INCORRECT_ARGS("General.BadArgs"),
    NO_CONSOLE("General.Console"),
    NO_BACKPACK("General.NoBackPack"),
    NOT_FOUND("General.NotFound", "%backpack%"),
    LIMIT_REACHED("General.LimitReached", "%limit%"),
    STORAGE_ERROR("General.StorageError"),

    // admin
    ADMIN_NONE("Admin.None", "%player%"),
    ADMIN_HEADER("Admin.Header", "%player%"),
    ADMIN_ENTRY("Admin.Entry", "%number%", "%backpack%", "%date%"),
    ADMIN_BROWSER_TITLE("Admin.Browser.Title", "%player%"),
    ADMIN_BROWSER_ENTRY("Admin.Browser.Entry", "%date%", "%created%", "%id%"),
    ADMIN_LOST("Admin.Lost", "%date%"),
    ADMIN_TYPE_GONE("Admin.TypeGone", "%backpack%"),
    ADMIN_RESTORED("Admin.Restored", "%player%", "%backpack%"),
    ADMIN_PURGE_PREVIEW("Admin.PurgePreview", "%amt%", "%days%"),
    ADMIN_PURGED("Admin.Purged", "%amt%", "%days%"),

    // backpack
    BACKPACK_CRAFT("BackPack.OnCraft", "%backpack%"),
    /**
     * Callers pass values in the order the tags are listed, so "%player%" takes the first
     * argument; reordering these tags would silently swap the values.
     */
    BACKPACK_GIVE("BackPack.OnGive", "%player%", "%amt%", "%backpack%"),
    BACKPACK_RECEIVE("BackPack.OnReceive", "%amt%", "%backpack%"),
    RECIPES_TITLE("BackPack.Recipes.Title"),
    RECIPES_NONE("BackPack.Recipes.None"),
    RECIPES_SLOTS("BackPack.Recipes.Slots", "%size%"),
    RECIPES_WEARABLE("BackPack.Recipes.Wearable"),
    RECIPES_KEEP_ON_DEATH("BackPack.Recipes.KeepOnDeath"),
    RECIPES_AUTO_PICKUP("BackPack.Recipes.AutoPickup"),
    RECIPES_CLICK("BackPack.Recipes.Click"),
    RECIPES_NO_RECIPE("BackPack.Recipes.NoRecipe"),
    RECIPES_CRAFT("BackPack.Recipes.Craft"),
    RECIPES_UPGRADE("BackPack.Recipes.Upgrade", "%backpack%"),
    RECIPES_KEEPS_CONTENTS("BackPack.Recipes.KeepsContents"),
    RECIPES_SHOW_CRAFT("BackPack.Recipes.ShowCraft"),
    RECIPES_SHOW_UPGRADE("BackPack.Recipes.ShowUpgrade", "%backpack%"),
    RECIPES_UPGRADE_OF("BackPack.Recipes.UpgradeOf", "%backpack%"),
    RECIPES_BACK("BackPack.Recipes.Back"),
    ALREADY_OPEN("BackPack.AlreadyOpen"),
    PAGE_PREVIOUS("BackPack.Pages.Previous"),
    PAGE_NEXT("BackPack.Pages.Next"),
    PAGE_INFO("BackPack.Pages.Info", "%page%", "%pages%"),
    BUTTON_SORT("BackPack.Buttons.Sort"),
    BUTTON_DEPOSIT("BackPack.Buttons.Deposit"),
    AUTO_PICKUP("BackPack.AutoPickup", "%amt%", "%item%", "%backpack%"),
    /**
     * Tags run backpack then item here, the reverse of AUTO_PICKUP, so callers must pass the
     * values in this order.
     */
    ITEM_NOT_ALLOWED("BackPack.ItemNotAllowed", "%backpack%", "%item%"),

    // update
    UPDATE_LATEST("Update.Latest", "%version%"),
    UPDATE_DOWNLOADING("Update.Downloading", "%version%"),
    UPDATE_READY("Update.Ready", "%version%"),
    UPDATE_FAILED("Update.Failed"),

    /**
     * HELP is read through list and sendList as a string list, and each line gets the same
     * replacements.
     */
    HELP("Help");

    private final String path;
    private final List<String> tags;

    /**
     * List.of copies the varargs into an immutable list and throws on a null tag; a key with no
     * tags gets an empty list, leaving only %prefix% to replace.
     */
    MessageKey(final String path, final String... tags) {
        this.path = path;
        this.tags = List.of(tags);
    }

    /**
     * Every language file uses the same path; a key missing from one file is served from the
     * bundled English defaults set when that file is read.
     */
    String path() {
        return path;
    }

    List<String> tags() {
        return tags;
    }
}
