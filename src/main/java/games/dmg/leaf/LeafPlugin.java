/*
 * Plugin entry point. onEnable reads the config into settings, builds the state manager over
 * state.yml and wires the runtime to protection, identity and the config write-back. It then
 * registers the command and listener and reconciles players who are already online. An
 * initialization failure logs and disables the plugin. Dirty state is saved on a repeating task
 * and on disable, after presentation is removed from online players.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.time.Clock;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LeafPlugin extends JavaPlugin {
  private LeafSettingsProvider settingsProvider;
  private LeafStateManager stateManager;
  private LeafRuntime runtime;

  @Override
  public void onEnable() {
    // The bundled config is written only when none exists yet.
    saveDefaultConfig();
    try {
      Map<String, Object> values = getConfig().getValues(false);
      settingsProvider = new LeafSettingsProvider(LeafSettings.from(values));
      stateManager =
          new LeafStateManager(new YamlLeafStateRepository(getDataFolder().toPath().resolve("state.yml")));
      runtime =
          new LeafRuntime(
              getServer(),
              settingsProvider,
              stateManager,
              new LeafProtection(),
              new LeafIdentity(getServer(), getLogger()),
              this::persistRuntimeSettings);
      registerRuntime();
    } catch (IllegalArgumentException | IOException exception) {
      getLogger().log(Level.SEVERE, "Could not initialize Leaf", exception);
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    // 600 ticks is 30 seconds at 20 ticks per second, for both the first delay and the period.
    getServer().getScheduler().runTaskTimer(this, this::saveState, 600L, 600L);
    getLogger().info("Leaf enabled.");
  }

  @Override
  public void onDisable() {
    if (runtime != null) {
      for (Player player : getServer().getOnlinePlayers()) {
        runtime.removePresentation(player);
      }
    }
    // saveState returns early when enable failed before the state manager was built.
    saveState();
  }

  private void registerRuntime() {
    LeafCommand leafCommand = new LeafCommand(runtime);
    PluginCommand command = getCommand("leaf");
    if (command == null) {
      throw new IllegalStateException("Leaf command is missing from plugin.yml");
    }
    command.setExecutor(leafCommand);
    command.setTabCompleter(leafCommand);
    getServer().getPluginManager().registerEvents(
        new LeafListener(runtime, Clock.systemUTC(), getLogger()), this);
    // Players already online, as after a reload, get no join event, so their state is applied
    // here.
    for (Player player : getServer().getOnlinePlayers()) {
      runtime.reconcile(player);
    }
  }

  LeafSettingsProvider settingsProvider() {
    return settingsProvider;
  }

  LeafStateManager stateManager() {
    return stateManager;
  }

  /**
   * Only the enabled and resistance-level keys are written back; other config keys are left as
   * they are.
   */
  void persistRuntimeSettings(LeafSettings settings) {
    getConfig().set("enabled", settings.enabled());
    getConfig().set("resistance-level", settings.resistanceLevel());
    saveConfig();
  }

  private void saveState() {
    if (stateManager == null) {
      return;
    }
    try {
      stateManager.saveIfDirty();
    } catch (IOException exception) {
      getLogger().log(Level.SEVERE, "Could not save Leaf player state", exception);
    }
  }
}
