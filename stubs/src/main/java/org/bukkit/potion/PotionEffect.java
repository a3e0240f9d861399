// Stand-in for Bukkit's PotionEffect (stubs/).
package org.bukkit.potion;

public record PotionEffect(
    PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
    boolean icon) {
  public static final int INFINITE_DURATION = -1;
}
