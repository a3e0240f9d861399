// Stand-in for a Bukkit server (stubs/): a console host for one plug-in jar, not the real server.
// Its plug-in manager and scheduler are folded in, since Leaf never names those types.
package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

/**
 * A class with a public constructor here; in Bukkit, Server is an interface implemented by the
 * server software.
 */
public class Server {
  private record Registration(
      Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

  private record Task(Runnable action, long first, long period) {}

  private final Path folder;
  private final PrintStream out;
  /** Players who ever joined, kept offline with their effects as a server keeps player data. */
  private final Map<String, Player> known = new LinkedHashMap<>();
  private final Map<UUID, Player> online = new LinkedHashMap<>();
  private final Set<String> operators = new HashSet<>();
  private final List<Registration> handlers = new ArrayList<>();
  private final List<Task> tasks = new ArrayList<>();
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private final Map<String, String> permissionDefaults = new HashMap<>();
  private final ScoreboardManager scoreboardManager = new ScoreboardManager();
  private final CommandSender console =
      new CommandSender() {
        @Override
        public void sendMessage(String message) {
          out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
          return true;
        }
      };
  private JavaPlugin plugin;
  private String pluginName;
  private boolean enabled;
  private long tick;

  /** The plug-in's data folder is plugins/NAME under folder. */
  public Server(Path folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
  }

  /** Usage: Server PLUGIN.jar, then console lines on standard input. */
  public static void main(String[] arguments) throws IOException {
    // Plug-in logs go to standard error as one line each: [Leaf] INFO: message.
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    Server server = new Server(Path.of(""), out);
    server.load(Path.of(arguments[0]));
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      if (!server.run(line)) {
        return;
      }
    }
    server.run("stop");
  }

  /** Loads the plug-in from a jar or a classes folder with its own class loader and enables it. */
  @SuppressWarnings("unchecked")
  public void load(Path jar) throws IOException {
    URLClassLoader loader =
        new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
    Map<String, Object> description;
    try (InputStream in = loader.findResource("plugin.yml").openStream()) {
      description = new Yaml().load(in);
    }
    pluginName = (String) description.get("name");
    ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
        .keySet()
        .forEach(name -> commands.put(name, new PluginCommand()));
    ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
        .forEach((name, values) ->
            permissionDefaults.put(name, String.valueOf(values.getOrDefault("default", "op"))));
    try {
      plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
          .getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException exception) {
      throw new IOException("Could not load " + jar, exception);
    }
    plugin.init(this, folder.resolve("plugins").resolve(pluginName).toFile(), loader, commands,
        Logger.getLogger(pluginName));
    enabled = true;
    plugin.getLogger().info("Enabling " + pluginName);
    plugin.onEnable();
  }

  /** Runs one console line; false once it is stop. */
  public boolean run(String line) {
    String[] words = line.trim().split("\\s+");
    try {
      switch (words[0]) {
        case "join" -> join(words[1]);
        case "quit" -> {
          Player player = player(words[1], true);
          callEvent(new PlayerQuitEvent(player));
          online.remove(player.getUniqueId());
          out.println(player.getName() + " left the game");
        }
        case "op" -> operators.add(words[1].toLowerCase(Locale.ROOT));
        case "as" -> dispatch(player(words[1], true), Arrays.copyOfRange(words, 2, words.length));
        case "tab" -> {
          // A trailing space leaves an empty last word, the one being completed.
          String[] all = line.split(" ", -1);
          PluginCommand command = commands.get(all[2]);
          out.println(command == null ? List.of()
              : command.tabComplete(player(all[1], true), all[2],
                  Arrays.copyOfRange(all, 3, all.length)));
        }
        case "hit", "shoot" -> damage(words);
        case "look" -> look(player(words[1], false));
        case "tick" -> advance(Long.parseLong(words[1]));
        case "stop" -> {
          disablePlugin(plugin);
          return false;
        }
        default -> dispatch(console, words);
      }
    } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
      out.println("Cannot run '" + line + "': " + exception.getMessage());
    }
    return true;
  }

  /**
   * Returns the server itself, unlike Bukkit, where getPluginManager returns a separate
   * PluginManager.
   */
  public Server getPluginManager() {
    return this;
  }

  /**
   * Returns the server itself, where Bukkit returns a BukkitScheduler.
   */
  public Server getScheduler() {
    return this;
  }

  public ScoreboardManager getScoreboardManager() {
    return scoreboardManager;
  }

  public Collection<Player> getOnlinePlayers() {
    return List.copyOf(online.values());
  }

  /** Null when that player is offline. */
  public Player getPlayer(UUID id) {
    return online.get(id);
  }

  public void registerEvents(Listener listener, JavaPlugin owner) {
    // The owner argument is ignored, so handlers are not tied to a plug-in as Bukkit ties them.
    for (Method method : listener.getClass().getMethods()) {
      EventHandler handler = method.getAnnotation(EventHandler.class);
      if (handler != null && method.getParameterCount() == 1) {
        handlers.add(
            new Registration(listener, method, handler.priority(), handler.ignoreCancelled()));
      }
    }
    handlers.sort(Comparator.comparing(Registration::priority));
  }

  /** Calls onDisable, then drops the plug-in's listeners, commands and tasks. */
  public void disablePlugin(JavaPlugin owner) {
    if (!enabled) {
      return;
    }
    enabled = false;
    owner.getLogger().info("Disabling " + pluginName);
    owner.onDisable();
    handlers.clear();
    commands.clear();
    tasks.clear();
  }

  /** Runs action every period ticks, the first time delay ticks from now. */
  public void runTaskTimer(JavaPlugin owner, Runnable action, long delay, long period) {
    // The owner is ignored and nothing is returned, unlike Bukkit's runTaskTimer, which returns a
    // BukkitTask.
    tasks.add(new Task(action, tick + delay, period));
  }

  private Player player(String name, boolean mustBeOnline) {
    Player player = known.get(name.toLowerCase(Locale.ROOT));
    if (player == null || mustBeOnline && !online.containsKey(player.getUniqueId())) {
      throw new IllegalArgumentException(name + " is not online");
    }
    return player;
  }

  private void join(String name) {
    String key = name.toLowerCase(Locale.ROOT);
    // Offline mode: the UUID is made from the name alone.
    Player player = known.computeIfAbsent(key, absent -> new Player(name,
        UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)), out,
        permission -> permitted(permission, operators.contains(key))));
    online.put(player.getUniqueId(), player);
    out.println(player.getName() + " joined the game");
    callEvent(new PlayerJoinEvent(player));
  }

  /** plugin.yml's default: true is everyone, op is operators; an undeclared permission is op. */
  private boolean permitted(String permission, boolean operator) {
    String value = permissionDefaults.getOrDefault(permission, "op");
    return value.equals("true") || value.equals("op") && operator;
  }

  private void dispatch(CommandSender sender, String[] words) {
    PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
    if (command == null) {
      sender.sendMessage("Unknown command: " + words[0]);
      return;
    }
    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
  }

  /** Each Resistance level takes 20 % off the damage, as the game does. */
  private void damage(String[] words) {
    Player attacker = player(words[1], true);
    Player victim = player(words[2], true);
    PotionEffect resistance = victim.getPotionEffect(PotionEffectType.RESISTANCE);
    int level = resistance == null ? 0 : resistance.amplifier() + 1;
    double taken = Math.max(0, Double.parseDouble(words[3]) * (1 - 0.2 * level));
    Entity damager = words[0].equals("shoot") ? new Projectile(attacker) : attacker;
    EntityDamageEvent event = new EntityDamageByEntityEvent(damager, victim, taken);
    callEvent(event);
    if (!event.isCancelled()) {
      out.printf(Locale.ROOT, "%s took %.1f damage%n", victim.getName(), taken);
    }
  }

  private void look(Player player) {
    Team team = scoreboardManager.getMainScoreboard().getEntryTeam(player.getName());
    PotionEffect resistance = player.getPotionEffect(PotionEffectType.RESISTANCE);
    out.println(player.getName() + ": display '" + player.getDisplayName() + "', list '"
        + player.getPlayerListName() + "', team "
        + (team == null ? "none" : team.getName() + " prefix '" + team.getPrefix() + "'")
        + ", Resistance " + (resistance == null ? "none" : resistance.amplifier() + 1));
  }

  private void advance(long ticks) {
    for (long end = tick + ticks; tick < end; ) {
      tick++;
      for (Task task : List.copyOf(tasks)) {
        if (tick >= task.first() && (tick - task.first()) % task.period() == 0) {
          task.action().run();
        }
      }
    }
  }

  private void callEvent(Object event) {
    for (Registration handler : List.copyOf(handlers)) {
      // Only EntityDamageEvent is treated as cancellable here; Bukkit applies ignoreCancelled to
      // any Cancellable event.
      boolean cancelled = event instanceof EntityDamageEvent damage && damage.isCancelled();
      if (!handler.method().getParameterTypes()[0].isInstance(event)
          || handler.ignoreCancelled() && cancelled) {
        continue;
      }
      try {
        handler.method().invoke(handler.listener(), event);
      } catch (ReflectiveOperationException exception) {
        // A handler's exception leaves callEvent here, whereas Bukkit logs it and goes on to the
        // next handler.
        throw new IllegalStateException("Could not pass event to " + pluginName, exception);
      }
    }
  }
}
