/*
 * Adds a colour-translated prefix to a player's display name and player-list name, and through one
 * shared team on the main scoreboard to their overhead name. For each UUID it remembers the
 * undecorated names and the decorated strings it set, so that remove can restore them. A name is
 * written or restored only while its current value still equals what this class last set, so a
 * rename by other code is left alone. apply and remove are synchronized and share both maps.
 */
package games.dmg.leaf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** Reversibly installs Leaf's cosmetic display-name and overhead prefixes. */
public final class LeafIdentity {
  private static final String TEAM_NAME = "leaf_protected";

  /**
   * Holds the names found before decoration and the decorated strings this class set.
   */
  private record Names(
      String display, String playerList, String decoratedDisplay, String decoratedList) {}

  private final Server server;
  private final Logger logger;
  private final Map<UUID, Names> names = new HashMap<>();
  private final Map<UUID, String> teamEntries = new HashMap<>();

  public LeafIdentity(Server server, Logger logger) {
    this.server = server;
    this.logger = logger;
  }

  public synchronized void apply(Player player, String configuredPrefix) {
    String prefix = ChatColor.translateAlternateColorCodes('&', configuredPrefix);
    UUID playerId = player.getUniqueId();
    Names previous = names.get(playerId);
    // Re-applying builds on the stored base rather than the current name, so prefix "[L]" on
    // "Steve" stays "[L]Steve" on a second call instead of "[L][L]Steve".
    String baseDisplay = previous == null ? player.getDisplayName() : previous.display();
    String baseList = previous == null ? player.getPlayerListName() : previous.playerList();
    String decoratedDisplay = prefix + baseDisplay;
    String decoratedList = prefix + baseList;

    // The name is overwritten only on first apply or while it still shows this class's last
    // decoration.
    if (previous == null || player.getDisplayName().equals(previous.decoratedDisplay())) {
      player.setDisplayName(decoratedDisplay);
    }
    if (previous == null || player.getPlayerListName().equals(previous.decoratedList())) {
      player.setPlayerListName(decoratedList);
    }
    names.put(
        playerId,
        new Names(
            baseDisplay,
            baseList,
            decoratedDisplay,
            decoratedList));
    applyOverhead(player, prefix);
  }

  public synchronized void remove(Player player) {
    UUID playerId = player.getUniqueId();
    Names installed = names.remove(playerId);
    if (installed != null) {
      // A name changed by other code since decoration is left as it is rather than reverted.
      if (player.getDisplayName().equals(installed.decoratedDisplay())) {
        player.setDisplayName(installed.display());
      }
      if (player.getPlayerListName().equals(installed.decoratedList())) {
        player.setPlayerListName(installed.playerList());
      }
    }
    String entry = teamEntries.remove(playerId);
    // Passing false means removal never creates the team just to take an entry out of it.
    Team team = leafTeam(false);
    if (entry != null && team != null) {
      team.removeEntry(entry);
    }
  }

  private void applyOverhead(Player player, String prefix) {
    Scoreboard scoreboard = mainScoreboard();
    if (scoreboard == null) {
      return;
    }
    String entry = player.getName();
    Team existing = scoreboard.getEntryTeam(entry);
    Team leafTeam = leafTeam(true);
    if (leafTeam == null) {
      return;
    }
    // An entry can sit on only one team per scoreboard, so a player already on another team keeps
    // it and gets no overhead prefix.
    if (existing != null && !existing.getName().equals(leafTeam.getName())) {
      logger.fine("Leaf overhead prefix skipped for " + entry + ": player uses another team");
      return;
    }
    // Entries are tracked by player name; if the name differs from the one recorded, the old entry
    // is taken out of the team.
    String oldEntry = teamEntries.put(player.getUniqueId(), entry);
    if (oldEntry != null && !oldEntry.equals(entry)) {
      leafTeam.removeEntry(oldEntry);
    }
    // The prefix belongs to the team, so the latest apply sets it for every member.
    leafTeam.setPrefix(prefix);
    leafTeam.addEntry(entry);
  }

  private Team leafTeam(boolean create) {
    Scoreboard scoreboard = mainScoreboard();
    if (scoreboard == null) {
      return null;
    }
    Team team = scoreboard.getTeam(TEAM_NAME);
    if (team == null && create) {
      try {
        // registerNewTeam throws if the name is taken; that case is logged and null is returned,
        // which both callers treat as "no team".
        team = scoreboard.registerNewTeam(TEAM_NAME);
      } catch (IllegalArgumentException exception) {
        logger.warning("Could not create Leaf scoreboard team: " + exception.getMessage());
      }
    }
    return team;
  }

  private Scoreboard mainScoreboard() {
    ScoreboardManager manager = server.getScoreboardManager();
    // The scoreboard manager can be null, in which case all overhead work is skipped.
    return manager == null ? null : manager.getMainScoreboard();
  }
}
