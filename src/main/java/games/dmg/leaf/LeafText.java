package games.dmg.leaf;

import org.bukkit.ChatColor;

/** Text from config.yml, with & colour codes, as chat shows it. */
public final class LeafText {
  private LeafText() {}

  public static String color(String text) {
    return ChatColor.translateAlternateColorCodes('&', text);
  }
}
