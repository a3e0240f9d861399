// Stand-in for Bukkit's PluginCommand (stubs/).
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
  private CommandExecutor executor;
  private TabCompleter completer;

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public void setTabCompleter(TabCompleter completer) {
    this.completer = completer;
  }

  /**
   * Unlike Bukkit, skips the permission check and usage message.
   */
  public void execute(CommandSender sender, String label, String[] arguments) {
    executor.onCommand(sender, this, label, arguments);
  }

  public List<String> tabComplete(CommandSender sender, String alias, String[] arguments) {
    return completer.onTabComplete(sender, this, alias, arguments);
  }
}
