/*
 * Immutable per-player state keyed by UUID; null becomes an empty map, and any other map is
 * copied.
 */
package games.dmg.leaf;

import java.util.Map;
import java.util.UUID;

/** Durable Leaf player state. */
public record LeafPersistentState(Map<UUID, PlayerLeafState> players) {
  public LeafPersistentState {
    players = players == null ? Map.of() : Map.copyOf(players);
  }

  public static LeafPersistentState empty() {
    return new LeafPersistentState(Map.of());
  }
}
