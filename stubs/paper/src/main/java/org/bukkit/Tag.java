// Stand-in of the Paper API: org.bukkit.Tag, a named set of keyed things (the item tags of standin.Tags).
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_ITEMS = "items";
    String REGISTRY_BLOCKS = "blocks";

    boolean isTagged(T item);

    Set<T> getValues();
}
