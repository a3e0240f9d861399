// Stand-in for Bukkit's PotionEffectType (stubs/).
package org.bukkit.potion;

public enum PotionEffectType {
  RESISTANCE
}
