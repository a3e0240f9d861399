// Stand-in for Bukkit's Scoreboard (stubs/).
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
  private final Map<String, Team> teams = new HashMap<>();

  public Team getTeam(String name) {
    return teams.get(name);
  }

  /**
   * A null name is accepted, where Bukkit throws IllegalArgumentException.
   */
  public Team registerNewTeam(String name) {
    if (teams.containsKey(name)) {
      throw new IllegalArgumentException("Team " + name + " already exists");
    }
    Team team = new Team(name);
    teams.put(name, team);
    return team;
  }

  public Team getEntryTeam(String entry) {
    return teams.values().stream().filter(team -> team.hasEntry(entry)).findFirst().orElse(null);
  }
}
