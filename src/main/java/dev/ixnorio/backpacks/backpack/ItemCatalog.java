package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

import java.util.Set;

/**
 * What the parser needs to resolve items: turning a name into an item, and expanding a tag into the items it
 * contains.
 */
public interface ItemCatalog {

    /** The item `name` identifies, or null if there is none. */
    Key item(String name);

    /**
     * The items `tag` contains, or null if the tag is not one this server has.
     */
    Set<Key> tag(Key tag);
}
