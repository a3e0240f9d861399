/*
 * Applies an infinite, ambient, particle-free Resistance effect at levels 1 to 5 and records, per
 * UUID, the exact effect it added. Removal and ownership checks act only when the player's current
 * Resistance equals that record, so Resistance from another source is never stripped or claimed.
 * All public methods are synchronized over the record map.
 */
package games.dmg.leaf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Applies and removes Leaf's managed Resistance effect atomically per player. */
public final class LeafProtection {
  private final Map<UUID, PotionEffect> appliedEffects = new HashMap<>();

  public synchronized boolean apply(Player player, int level) {
    PotionEffect desired = effectForLevel(level);
    PotionEffect previous = appliedEffects.get(player.getUniqueId());
    // On a level change the old managed effect is removed before the new one is added.
    if (previous != null && !previous.equals(desired)) {
      removeMatching(player, previous);
      appliedEffects.remove(player.getUniqueId());
    }

    PotionEffect active = player.getPotionEffect(PotionEffectType.RESISTANCE);
    // Nothing is re-added when the active effect and the record both already match.
    if (desired.equals(active) && desired.equals(appliedEffects.get(player.getUniqueId()))) {
      return true;
    }
    boolean applied = player.addPotionEffect(desired);
    if (applied) {
      appliedEffects.put(player.getUniqueId(), desired);
    }
    // True also when an identical effect was already active but not added here; that effect stays
    // unrecorded, so owns reports false.
    return applied || desired.equals(active);
  }

  public synchronized void remove(Player player) {
    PotionEffect expected = appliedEffects.remove(player.getUniqueId());
    if (expected != null) {
      removeMatching(player, expected);
    }
  }

  public synchronized boolean isEffective(Player player, int level) {
    return effectForLevel(level).equals(player.getPotionEffect(PotionEffectType.RESISTANCE));
  }

  public synchronized boolean owns(Player player) {
    PotionEffect expected = appliedEffects.get(player.getUniqueId());
    return expected != null && expected.equals(player.getPotionEffect(PotionEffectType.RESISTANCE));
  }

  static PotionEffect effectForLevel(int level) {
    if (level < 1 || level > 5) {
      throw new IllegalArgumentException("Resistance level must be between 1 and 5");
    }
    // Amplifier is zero-based, so level 3 gives amplifier 2; the flags make the effect ambient
    // with no particles and no icon.
    return new PotionEffect(PotionEffectType.RESISTANCE, PotionEffect.INFINITE_DURATION, level - 1,
        true, false, false);
  }

  private static void removeMatching(Player player, PotionEffect expected) {
    PotionEffect active = player.getPotionEffect(PotionEffectType.RESISTANCE);
    if (expected.equals(active)) {
      player.removePotionEffect(PotionEffectType.RESISTANCE);
    }
  }
}
