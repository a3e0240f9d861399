package games.dmg.leaf;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/** Finds the player behind damage: the one who hit, or who shot the projectile that hit. */
public final class PlayerDamageAttributor {
  public Optional<UUID> responsiblePlayer(EntityDamageEvent event) {
    if (!(event instanceof EntityDamageByEntityEvent byEntity)) {
      return Optional.empty();
    }
    Object source =
        byEntity.getDamager() instanceof Projectile projectile
            ? projectile.getShooter()
            : byEntity.getDamager();
    return source instanceof Player player ? Optional.of(player.getUniqueId()) : Optional.empty();
  }
}
