// Stand-in for Bukkit's EntityDamageByEntityEvent (stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
  private final Entity damager;

  /**
   * Unlike Bukkit's constructors, this takes no damage cause.
   */
  public EntityDamageByEntityEvent(Entity damager, Entity entity, double finalDamage) {
    super(entity, finalDamage);
    this.damager = damager;
  }

  public Entity getDamager() {
    return damager;
  }
}
