// Stand-in for Bukkit's JavaPlugin (stubs/).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
  private Server server;
  private File dataFolder;
  private URLClassLoader loader;
  private Map<String, PluginCommand> commands;
  private Logger logger;
  private FileConfiguration config;

  /** Called by the server once, before onEnable. */
  public final void init(
      Server server, File dataFolder, URLClassLoader loader, Map<String, PluginCommand> commands,
      Logger logger) {
    this.server = server;
    this.dataFolder = dataFolder;
    this.loader = loader;
    this.commands = commands;
    this.logger = logger;
  }

  public void onEnable() {}

  public void onDisable() {}

  public final Server getServer() {
    return server;
  }

  public final Logger getLogger() {
    return logger;
  }

  public final File getDataFolder() {
    return dataFolder;
  }

  /** Null for a command that plugin.yml does not declare, and for all after disable. */
  public PluginCommand getCommand(String name) {
    return commands.get(name);
  }

  /** Copies the jar's config.yml into the data folder, only when none is there. */
  public void saveDefaultConfig() {
    Path file = configFile();
    if (Files.exists(file)) {
      return;
    }
    // A jar without config.yml gives a NullPointerException here, where Bukkit throws
    // IllegalArgumentException.
    try (InputStream bundled = loader.findResource("config.yml").openStream()) {
      Files.createDirectories(file.getParent());
      Files.copy(bundled, file);
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      // Unlike Bukkit, the jar's config.yml is not loaded as defaults.
      config = FileConfiguration.load(configFile());
    }
    return config;
  }

  public void saveConfig() {
    try {
      getConfig().save(configFile());
    } catch (IOException exception) {
      logger.log(Level.SEVERE, "Could not save config.yml", exception);
    }
  }

  private Path configFile() {
    return dataFolder.toPath().resolve("config.yml");
  }
}
