/*
 * Holds the config.yml values Leaf reads, built from a parsed YAML map by from or copied with one
 * field changed by the with methods; each path runs the compact constructor, so no instance has a
 * resistance level outside 1 through 5.
 */
package games.dmg.leaf;

import java.util.Map;

/** Leaf's settings from config.yml. */
public record LeafSettings(
    boolean enabled, int resistanceLevel, String prefix, String lockedMessage) {
  public LeafSettings {
    // Checked here so that config.yml and /leaf strength share one rule.
    if (resistanceLevel < 1 || resistanceLevel > 5) {
      throw new IllegalArgumentException("resistance-level must be from 1 through 5");
    }
  }

  public static LeafSettings from(Map<String, Object> values) {
    return new LeafSettings(
        value(values, "enabled", Boolean.class),
        value(values, "resistance-level", Integer.class),
        value(values, "prefix", String.class),
        value(values, "locked-message", String.class));
  }

  public LeafSettings withEnabled(boolean enabled) {
    return new LeafSettings(enabled, resistanceLevel, prefix, lockedMessage);
  }

  public LeafSettings withResistanceLevel(int resistanceLevel) {
    return new LeafSettings(enabled, resistanceLevel, prefix, lockedMessage);
  }

  /**
   * A missing key gives null, which fails isInstance like a wrong type; enabled: maybe parses as a
   * String and is refused.
   */
  private static <T> T value(Map<String, Object> values, String key, Class<T> type) {
    Object value = values.get(key);
    if (!type.isInstance(value)) {
      throw new IllegalArgumentException(
          "config key " + key + " is missing or not a " + type.getSimpleName());
    }
    return type.cast(value);
  }
}
