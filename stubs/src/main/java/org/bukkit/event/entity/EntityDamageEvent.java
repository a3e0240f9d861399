// Stand-in for Bukkit's EntityDamageEvent (stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent {
  private final Entity entity;
  private final double finalDamage;
  private boolean cancelled;

  public EntityDamageEvent(Entity entity, double finalDamage) {
    this.entity = entity;
    this.finalDamage = finalDamage;
  }

  public Entity getEntity() {
    return entity;
  }

  /**
   * Returns the constructor's value; Bukkit sums damage modifiers instead.
   */
  public double getFinalDamage() {
    return finalDamage;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }
}
