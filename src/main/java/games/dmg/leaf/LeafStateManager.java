package games.dmg.leaf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Leaf's player state in memory, and when it is written to state.yml. */
public final class LeafStateManager {
  private final YamlLeafStateRepository repository;
  private LeafPersistentState state;
  private boolean dirty;

  public LeafStateManager(YamlLeafStateRepository repository) throws IOException {
    this.repository = repository;
    state = repository.load();
  }

  public synchronized Optional<PlayerLeafState> player(UUID playerId) {
    return Optional.ofNullable(state.players().get(playerId));
  }

  public synchronized Map<UUID, PlayerLeafState> players() {
    return state.players();
  }

  /** Writes the whole new state; memory takes it only once the write has succeeded. */
  public synchronized void update(UUID playerId, PlayerLeafState player) throws IOException {
    LeafPersistentState next = with(playerId, player);
    repository.save(next);
    state = next;
    dirty = false;
  }

  /** A change that may wait for the next periodic save. */
  public synchronized void updateInMemory(UUID playerId, PlayerLeafState player) {
    state = with(playerId, player);
    dirty = true;
  }

  public synchronized void saveIfDirty() throws IOException {
    if (dirty) {
      repository.save(state);
      dirty = false;
    }
  }

  private LeafPersistentState with(UUID playerId, PlayerLeafState player) {
    Map<UUID, PlayerLeafState> players = new HashMap<>(state.players());
    players.put(playerId, player);
    return new LeafPersistentState(players);
  }
}
