/*
 * Turns joins, player and admin commands, and combat into changes of stored player state and
 * settings, and keeps each online player's Resistance effect and name prefix in line with them.
 * Player changes go through stored and store: the state manager writes state.yml first, and only
 * then is the online player reconciled. Settings changes go through replace, which runs the
 * persister, swaps the provider's copy, then reconciles every online player. Lookups by an
 * unstored UUID throw IllegalArgumentException, so a player must have been observed before being
 * changed or queried. The Change result tells callers whether anything was written, or that a lock
 * refused a player's own request.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** Leaf's rules: who is protected, and what a player's or an admin's change does. */
public final class LeafRuntime {
  /**
   * UNCHANGED means the value already matched and nothing was written; LOCKED is returned only by
   * setOwnChoice.
   */
  public enum Change { CHANGED, UNCHANGED, LOCKED }

  /**
   * activeProtection is read from the live effect, so it is false for an offline player even when
   * savedChoice and globallyEnabled are both on.
   */
  public record Status(
      boolean savedChoice,
      boolean activeProtection,
      boolean locked,
      boolean globallyEnabled,
      Instant firstJoin) {}

  private final Server server;
  private final LeafSettingsProvider settingsProvider;
  private final LeafStateManager stateManager;
  private final LeafProtection protection;
  private final LeafIdentity identity;
  /**
   * Receives new settings before the provider does; see replace.
   */
  private final Consumer<LeafSettings> settingsPersister;

  public LeafRuntime(
      Server server,
      LeafSettingsProvider settingsProvider,
      LeafStateManager stateManager,
      LeafProtection protection,
      LeafIdentity identity,
      Consumer<LeafSettings> settingsPersister) {
    this.server = server;
    this.settingsProvider = settingsProvider;
    this.stateManager = stateManager;
    this.protection = protection;
    this.identity = identity;
    this.settingsPersister = settingsPersister;
  }

  public LeafSettings settings() {
    return settingsProvider.get();
  }

  /** On join: a new player is stored at once with Leaf on; a new name can wait for a save. */
  public void observe(Player player, Instant now) throws IOException {
    UUID playerId = player.getUniqueId();
    Optional<PlayerLeafState> stored = stateManager.player(playerId);
    // An unknown UUID is written to state.yml at once, chosen on and not locked; if that write
    // throws, the method leaves before reconcile, so the player keeps no Leaf effect or name.
    if (stored.isEmpty()) {
      stateManager.update(playerId, new PlayerLeafState(player.getName(), now, true, false));
    } else if (!stored.get().latestName().equals(player.getName())) {
      PlayerLeafState state = stored.get();
      stateManager.updateInMemory(
          playerId,
          new PlayerLeafState(
              player.getName(), state.firstJoin(), state.savedChoice(), state.locked()));
    }
    // Runs on every join, new or returning, so a returning player's effect follows settings
    // changed while they were away.
    reconcile(player);
  }

  /** Makes the player's effect and names match the global switch and the saved choice. */
  public void reconcile(Player player) {
    LeafSettings settings = settings();
    // A player with no stored state counts as off.
    boolean wanted =
        settings.enabled()
            && stateManager.player(player.getUniqueId())
                .map(PlayerLeafState::savedChoice).orElse(false);
    // The prefix is applied only when protection.apply returns true; on false both the effect and
    // the name are removed.
    if (wanted && protection.apply(player, settings.resistanceLevel())) {
      identity.apply(player, settings.prefix());
    } else {
      removePresentation(player);
    }
  }

  public void removePresentation(Player player) {
    protection.remove(player);
    identity.remove(player);
  }

  public Change setOwnChoice(Player player, boolean enabled) throws IOException {
    // The lock is read from stored state, so an unknown player throws rather than getting LOCKED;
    // admins call setChoice directly and bypass the lock.
    if (stored(player.getUniqueId()).locked()) {
      return Change.LOCKED;
    }
    return setChoice(player.getUniqueId(), enabled);
  }

  public Change setChoice(UUID playerId, boolean enabled) throws IOException {
    PlayerLeafState state = stored(playerId);
    // A repeated request writes nothing and does not reconcile.
    if (state.savedChoice() == enabled) {
      return Change.UNCHANGED;
    }
    store(playerId,
        new PlayerLeafState(state.latestName(), state.firstJoin(), enabled, state.locked()));
    return Change.CHANGED;
  }

  public Change setLocked(UUID playerId, boolean locked) throws IOException {
    PlayerLeafState state = stored(playerId);
    if (state.locked() == locked) {
      return Change.UNCHANGED;
    }
    store(playerId,
        new PlayerLeafState(state.latestName(), state.firstJoin(), state.savedChoice(), locked));
    return Change.CHANGED;
  }

  public Change setGlobalEnabled(boolean enabled) {
    LeafSettings settings = settings();
    // Example: with enabled true, setGlobalEnabled(true) returns UNCHANGED without touching config
    // or players, while false goes through replace.
    return settings.enabled() == enabled
        ? Change.UNCHANGED
        : replace(settings.withEnabled(enabled));
  }

  public Change setResistanceLevel(int level) {
    LeafSettings settings = settings();
    // The 1-to-5 range is checked by the LeafSettings constructor inside withResistanceLevel, so
    // level 9 throws before anything is persisted.
    return settings.resistanceLevel() == level
        ? Change.UNCHANGED
        : replace(settings.withResistanceLevel(level));
  }

  /** A player who hurts another gives up protection, unless an admin has locked the choice. */
  public void combatOptOut(UUID playerId) throws IOException {
    Optional<PlayerLeafState> state = stateManager.player(playerId);
    // An unknown attacker is ignored rather than thrown; an attacker already opted out gets
    // UNCHANGED and no write.
    if (state.isPresent() && !state.get().locked()) {
      setChoice(playerId, false);
    }
  }

  public Status status(UUID playerId) {
    PlayerLeafState state = stored(playerId);
    LeafSettings settings = settings();
    Player player = server.getPlayer(playerId);
    boolean active = player != null && protection.isEffective(player, settings.resistanceLevel());
    return new Status(
        state.savedChoice(), active, state.locked(), settings.enabled(), state.firstJoin());
  }

  public PlayerLeafState playerState(UUID playerId) {
    return stored(playerId);
  }

  public List<String> knownTargets() {
    // Sorted by name for completion; two stored players with the same latest name both appear.
    return stateManager.players().values().stream()
        .map(PlayerLeafState::latestName).sorted().toList();
  }

  /** A stored player's UUID, from its UUID or its latest name in any case. */
  public UUID resolveTarget(String target) {
    // The first match in the map's iteration order wins.
    for (Map.Entry<UUID, PlayerLeafState> entry : stateManager.players().entrySet()) {
      if (entry.getKey().toString().equalsIgnoreCase(target)
          || entry.getValue().latestName().equalsIgnoreCase(target)) {
        return entry.getKey();
      }
    }
    throw new IllegalArgumentException("unknown player: " + target);
  }

  private PlayerLeafState stored(UUID playerId) {
    return stateManager.player(playerId)
        .orElseThrow(() -> new IllegalArgumentException("unknown player: " + playerId));
  }

  /** Written at once; the player, when online, sees the change. */
  private void store(UUID playerId, PlayerLeafState state) throws IOException {
    // Written before reconcile, so a failed write throws and the player's effect and names stay as
    // they were.
    stateManager.update(playerId, state);
    Player player = server.getPlayer(playerId);
    if (player != null) {
      reconcile(player);
    }
  }

  /** The persister runs first, then the new settings take effect for every online player. */
  private Change replace(LeafSettings settings) {
    // If the persister throws, the provider still holds the old settings and no player is
    // reconciled.
    settingsPersister.accept(settings);
    settingsProvider.set(settings);
    // Offline players are not touched here; observe reconciles them on their next join.
    server.getOnlinePlayers().forEach(this::reconcile);
    return Change.CHANGED;
  }
}
