// Stand-in for Bukkit's TabExecutor (stubs/).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {}
