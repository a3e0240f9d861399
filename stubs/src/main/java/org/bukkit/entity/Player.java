// Stand-in for Bukkit's Player (stubs/).
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
  private final String name;
  private final UUID id;
  private final PrintStream out;
  private final Predicate<String> permissions;
  private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
  private String displayName;
  private String playerListName;

  public Player(String name, UUID id, PrintStream out, Predicate<String> permissions) {
    this.name = name;
    this.id = id;
    this.out = out;
    this.permissions = permissions;
    displayName = name;
    playerListName = name;
  }

  public String getName() {
    return name;
  }

  public UUID getUniqueId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getPlayerListName() {
    return playerListName;
  }

  public void setPlayerListName(String playerListName) {
    this.playerListName = playerListName;
  }

  public PotionEffect getPotionEffect(PotionEffectType type) {
    return effects.get(type);
  }

  /** The new effect replaces one of the same type, as the game does. */
  public boolean addPotionEffect(PotionEffect effect) {
    effects.put(effect.type(), effect);
    return true;
  }

  public void removePotionEffect(PotionEffectType type) {
    effects.remove(type);
  }

  @Override
  public void sendMessage(String message) {
    // Unlike Bukkit, which sends to the client, this prints to the given stream with the name in
    // brackets.
    out.println("[" + name + "] " + message);
  }

  @Override
  public boolean hasPermission(String permission) {
    // Decided by the given predicate, not by permission attachments.
    return permissions.test(permission);
  }
}
