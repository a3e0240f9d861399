// Stand-in for Bukkit's Team (stubs/).
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

public class Team {
  private final String name;
  private final Set<String> entries = new HashSet<>();
  private String prefix = "";

  Team(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Unlike Bukkit, does not remove the entry from its other team.
   */
  public void addEntry(String entry) {
    entries.add(entry);
  }

  public boolean removeEntry(String entry) {
    return entries.remove(entry);
  }

  public boolean hasEntry(String entry) {
    return entries.contains(entry);
  }
}
