/*
 * Forwards server events to LeafRuntime. A join observes the player at the clock's current
 * instant, and a quit removes their presentation. Damage that PlayerDamageAttributor attributes to
 * a player other than the victim opts that player out through combatOptOut. Persistence failures
 * are logged; on join the presentation is also removed and the player is told protection is
 * unavailable.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Event adapter for Leaf's join and combat-interest triggers. */
public final class LeafListener implements Listener {
  private final LeafRuntime runtime;
  private final Clock clock;
  private final Logger logger;
  private final PlayerDamageAttributor damageAttributor;

  public LeafListener(LeafRuntime runtime, Clock clock, Logger logger) {
    this.runtime = runtime;
    this.clock = clock;
    this.logger = logger;
    damageAttributor = new PlayerDamageAttributor();
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    try {
      runtime.observe(event.getPlayer(), clock.instant());
    } catch (IOException exception) {
      logger.log(Level.SEVERE, "Could not persist Leaf player state on join", exception);
      // A join whose state could not be saved leaves the player without Leaf presentation.
      runtime.removePresentation(event.getPlayer());
      event.getPlayer().sendMessage(
          "Leaf protection is unavailable because state could not be saved.");
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    runtime.removePresentation(event.getPlayer());
  }

  /**
   * MONITOR priority runs after other handlers have decided, so only the final outcome is seen;
   * cancelled events are skipped.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageEvent event) {
    // Fully absorbed or zero final damage is not treated as combat.
    if (event.isCancelled() || event.getFinalDamage() <= 0.0
        || !(event.getEntity() instanceof Player victim)) {
      return;
    }
    Optional<UUID> responsible = damageAttributor.responsiblePlayer(event);
    // Self-inflicted damage does not count as combat with another player.
    if (responsible.isEmpty() || responsible.get().equals(victim.getUniqueId())) {
      return;
    }
    try {
      runtime.combatOptOut(responsible.get());
    } catch (IOException exception) {
      logger.log(Level.SEVERE, "Could not persist Leaf combat opt-out", exception);
    }
  }
}
