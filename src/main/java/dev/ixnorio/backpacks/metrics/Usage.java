/*
 * Holds an immutable snapshot of how the plugin is configured, reduced to coarse values. of()
 * derives it from raw settings: it normalises the language, collects which backpack options any
 * type uses, and sorts the type count and the largest size into fixed ranges. The compact
 * constructor copies both lists and replaces an empty hook list with NO_HOOKS. hookCounts and
 * optionCounts turn those lists into maps of name to 1 for the charts.
 */
package dev.ixnorio.backpacks.metrics;

import dev.ixnorio.backpacks.backpack.BackPackType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Anonymous statistics on how the plugin is used, sent to bStats. It contains
 * no player data or identifiers.
 */
public record Usage(
    // — The storage backend.
    String storage,
    // — The configured language, when it's a bundled one, and other when it isn't.
    String language,
    // — Whether players' own languages are used.
    boolean clientLanguage,
    // — Whether ender chests can be opened from a GUI.
    boolean enderChest,
    // — Whether the number of backpacks per player is limited.
    boolean limiter,
    // — The hooks that are loaded, and None when there are none.
    List<String> hooks,
    // — The BackPackType options used by any backpack type.
    List<String> options,
    // — How many backpack types are configured, in ranges.
    String types,
    // — The capacity of the largest backpack type, in ranges.
    String largest) {

  public static final String NO_HOOKS = "None";
  public static final String OTHER_LANGUAGE = "other";

  // The language reported when none is configured.
  private static final String DEFAULT_LANGUAGE = "en";

  public Usage {
    // List.copyOf throws on a null list or null element; an empty list becomes ["None"] so the
    // hooks chart always has a slice.
    hooks = hooks.isEmpty() ? List.of(NO_HOOKS) : List.copyOf(hooks);
    // Options stay empty when no option is used.
    options = List.copyOf(options);
  }

  public static Usage of(String storage,
      String language,
      Collection<String> bundledLanguages,
      boolean clientLanguage,
      boolean enderChest,
      boolean limiter,
      List<String> hooks,
      Collection<BackPackType> types) {
    return new Usage(storage,
        language(language, bundledLanguages),
        clientLanguage,
        enderChest,
        limiter,
        hooks,
        options(types),
        typesRange(types.size()),
        sizeRange(types.stream().mapToInt(BackPackType::size).max().orElse(0)));
  }

  static String language(String configured, Collection<String> bundledLanguages) {
    // A missing or blank setting reports "en" without checking it against the bundled languages.
    if (configured == null || configured.isBlank()) return DEFAULT_LANGUAGE;
    // E.g. " DE " becomes "de" and is reported only if the bundled names contain "de", so they
    // must be lower-case to match.
    var name = configured.strip().toLowerCase(Locale.ROOT);
    return bundledLanguages.contains(name) ? name : OTHER_LANGUAGE;
  }

  static List<String> options(Collection<BackPackType> types) {
    // LinkedHashMap keeps the options in this fixed order.
    var used = new LinkedHashMap<String, Boolean>();
    used.put("Wearable", types.stream().anyMatch(BackPackType::wearable));
    used.put("AutoPickup", types.stream().anyMatch(BackPackType::autoPickup));
    used.put("KeepOnDeath", types.stream().anyMatch(BackPackType::keepOnDeath));
    used.put("Upgrade", types.stream().anyMatch(type -> type.upgrade() != null));
    used.put("Model",
        types.stream().anyMatch(type -> type.model() != null || type.customModelData() != null));
    // Keeps only the options some type uses; if only one type is wearable, the result is
    // ["Wearable"].
    return used.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList();
  }

  static String typesRange(int count) {
    if (count == 0) return "0";
    if (count <= 4) return "1-4";
    // E.g. 4 gives "1-4", 5 gives "5-10", and 11 or more gives "11+".
    return count <= 10 ? "5-10" : "11+";
  }

  static String sizeRange(int size) {
    if (size == 0) return "None";
    if (size <= 54) return "1-54";
    // E.g. 54 gives "1-54", 55 gives "55-270", and every size above 270 gives "271-900".
    return size <= 270 ? "55-270" : "271-900";
  }

  /** Each loaded hook, counted once, for bStats. */
  public Map<String, Integer> hookCounts() {
    return counts(hooks);
  }

  /** Each used option, counted once, for bStats. */
  public Map<String, Integer> optionCounts() {
    return counts(options);
  }

  private static Map<String, Integer> counts(List<String> names) {
    var counts = new LinkedHashMap<String, Integer>();
    // A repeated name ends up as one key with the value 1.
    names.forEach(name -> counts.put(name, 1));
    return counts;
  }
}
