/*
 * Routes /leaf arguments to LeafRuntime. The first argument chooses between the player
 * subcommands, which act on the sender's own choice or status, and the admin subcommands, which
 * set the global switch, set the Resistance strength, or show or set a named player's choice and
 * lock. Each handler checks argument count, sender type and permission before it calls the
 * runtime. Invalid input throws IllegalArgumentException, and onCommand turns that, or an
 * IOException, into one chat line. Tab completion follows the same tree, offers roots by
 * permission and offers deeper arguments to admins only, all filtered through matching.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Parses and executes the complete /leaf command tree. */
public final class LeafCommand implements TabExecutor {
  /**
   * Both routing in onCommand and the first-argument tab suggestions read these lists, so entries
   * must stay lowercase to match the lowercased action.
   */
  private static final List<String> PLAYER_COMMANDS = List.of("on", "off", "status");
  private static final List<String> ADMIN_COMMANDS = List.of("enabled", "strength", "player");
  private static final List<String> ON_OFF = List.of("on", "off");
  private static final List<String> LEVELS = List.of("1", "2", "3", "4", "5");
  private static final List<String> PLAYER_PROPERTIES = List.of("status", "enabled", "locked");

  private final LeafRuntime runtime;

  public LeafCommand(LeafRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
    if (arguments.length == 0) {
      sendUsage(sender);
      return true;
    }
    // Locale.ROOT keeps "ON" routing as "on" whatever the server's default locale is.
    String action = arguments[0].toLowerCase(Locale.ROOT);
    try {
      if (PLAYER_COMMANDS.contains(action)) {
        executePlayer(sender, action, arguments);
      } else if (ADMIN_COMMANDS.contains(action)) {
        executeAdmin(sender, action, arguments);
      } else {
        sendUsage(sender);
      }
    } catch (IOException | IllegalArgumentException exception) {
      // Usage errors, permission errors and persistence failures all reach the sender this way,
      // carrying the exception's message.
      sender.sendMessage(
          "Leaf request failed: " + exception.getMessage() + ". No partial change was applied.");
    }
    // Returning true even after a failure stops Bukkit from also printing the plugin.yml usage
    // text.
    return true;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] arguments) {
    // Only the roots the sender holds permission for are offered, so a sender with both
    // permissions sees all six.
    if (arguments.length == 1) {
      ArrayList<String> roots = new ArrayList<>();
      if (sender.hasPermission("leaf.use")) {
        roots.addAll(PLAYER_COMMANDS);
      }
      if (sender.hasPermission("leaf.admin")) {
        roots.addAll(ADMIN_COMMANDS);
      }
      return matching(roots, arguments[0]);
    }
    // Only the admin subcommands take further arguments, so anyone without leaf.admin gets no
    // suggestions past the first word.
    if (!sender.hasPermission("leaf.admin")) {
      return List.of();
    }
    String root = arguments[0].toLowerCase(Locale.ROOT);
    if (arguments.length == 2) {
      return switch (root) {
        case "enabled" -> matching(ON_OFF, arguments[1]);
        case "strength" -> matching(LEVELS, arguments[1]);
        case "player" -> matching(runtime.knownTargets(), arguments[1]);
        default -> List.of();
      };
    }
    if (arguments.length == 3 && root.equals("player")) {
      return matching(PLAYER_PROPERTIES, arguments[2]);
    }
    // A fourth argument exists only after "enabled" or "locked", because "status" takes no value.
    if (arguments.length == 4
        && root.equals("player")
        && (arguments[2].equalsIgnoreCase("enabled") || arguments[2].equalsIgnoreCase("locked"))) {
      return matching(ON_OFF, arguments[3]);
    }
    return List.of();
  }

  private void executePlayer(CommandSender sender, String action, String[] arguments)
      throws IOException {
    // Player subcommands take no extra words, so "/leaf on now" is rejected.
    if (arguments.length != 1) {
      throw new IllegalArgumentException("Usage: /leaf <on|off|status>");
    }
    // The pattern binding yields the Player needed below, and it rejects the console because it
    // has no own choice.
    if (!(sender instanceof Player player)) {
      throw new IllegalArgumentException("this command must be run by a player");
    }
    if (!sender.hasPermission("leaf.use")) {
      throw new IllegalArgumentException("you do not have permission to use Leaf");
    }
    // The Change returned by setOwnChoice drives the reply, including the locked message.
    switch (action) {
      case "on" -> reportOwnChoice(player, true, runtime.setOwnChoice(player, true));
      case "off" -> reportOwnChoice(player, false, runtime.setOwnChoice(player, false));
      case "status" -> reportStatus(player, player.getUniqueId(), false);
      // The action was already matched against PLAYER_COMMANDS, so this branch is reached only if
      // that list and the cases drift apart.
      default -> throw new IllegalStateException("validated action was not handled");
    }
  }

  private void executeAdmin(CommandSender sender, String action, String[] arguments)
      throws IOException {
    // Permission is checked before any argument count, so an unauthorised sender gets the
    // permission error rather than usage text.
    if (!sender.hasPermission("leaf.admin")) {
      throw new IllegalArgumentException("you do not have permission to administer Leaf");
    }
    switch (action) {
      case "enabled" -> executeGlobalEnabled(sender, arguments);
      case "strength" -> executeStrength(sender, arguments);
      case "player" -> executeTargeted(sender, arguments);
      default -> throw new IllegalStateException("validated action was not handled");
    }
  }

  private void executeGlobalEnabled(CommandSender sender, String[] arguments) throws IOException {
    if (arguments.length != 2) {
      throw new IllegalArgumentException("Usage: /leaf enabled <on|off>");
    }
    boolean enabled = parseOnOff(arguments[1]);
    LeafRuntime.Change change = runtime.setGlobalEnabled(enabled);
    sender.sendMessage(changeMessage("Global Leaf", enabled, change));
  }

  private void executeStrength(CommandSender sender, String[] arguments) throws IOException {
    if (arguments.length != 2) {
      throw new IllegalArgumentException("Usage: /leaf strength <1-5>");
    }
    int level;
    try {
      // NumberFormatException is already an IllegalArgumentException, and wrapping it swaps the
      // raw "For input string" text for a readable range message.
      level = Integer.parseInt(arguments[1]);
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException("strength must be an integer from 1 through 5", exception);
    }
    LeafRuntime.Change change = runtime.setResistanceLevel(level);
    sender.sendMessage(
        change == LeafRuntime.Change.CHANGED
            ? "Leaf Resistance strength changed to " + level + "."
            : "Leaf Resistance strength was already " + level + ".");
  }

  private void executeTargeted(CommandSender sender, String[] arguments) throws IOException {
    if (arguments.length < 3 || arguments.length > 4) {
      throw new IllegalArgumentException(
          "Usage: /leaf player <name|uuid> <status|enabled|locked> [on|off]");
    }
    // The target is resolved before the property is checked.
    UUID playerId = runtime.resolveTarget(arguments[1]);
    String property = arguments[2].toLowerCase(Locale.ROOT);
    // "status" is accepted only with exactly three arguments; "/leaf player Steve status on" falls
    // through to the usage error below.
    if (property.equals("status") && arguments.length == 3) {
      reportStatus(sender, playerId, true);
      return;
    }
    if (arguments.length != 4 || (!property.equals("enabled") && !property.equals("locked"))) {
      throw new IllegalArgumentException(
          "Usage: /leaf player <name|uuid> <status|enabled|locked> [on|off]");
    }
    boolean enabled = parseOnOff(arguments[3]);
    // The parsed on/off is the saved choice for "enabled" and the lock flag for "locked".
    LeafRuntime.Change change =
        property.equals("enabled")
            ? runtime.setChoice(playerId, enabled)
            : runtime.setLocked(playerId, enabled);
    // The state is read after the change so the reply names the player by the latest stored name.
    PlayerLeafState state = runtime.playerState(playerId);
    String subject = state.latestName() + " (" + playerId + ") " + property;
    sender.sendMessage(changeMessage(subject, enabled, change));
  }

  private void reportOwnChoice(Player player, boolean enabled, LeafRuntime.Change change) {
    // A LOCKED result means the choice was refused, so the configured locked message, with colour
    // codes translated by LeafText, replaces the changed or already-set reply.
    if (change == LeafRuntime.Change.LOCKED) {
      player.sendMessage(LeafText.color(runtime.settings().lockedMessage()));
      return;
    }
    player.sendMessage(changeMessage("Leaf protection", enabled, change));
  }

  private void reportStatus(CommandSender sender, UUID playerId, boolean includeIdentity) {
    LeafRuntime.Status status = runtime.status(playerId);
    String identity = "";
    // Identity is added only for admin lookups, where the target may not be the sender.
    if (includeIdentity) {
      PlayerLeafState state = runtime.playerState(playerId);
      identity = state.latestName() + " (" + playerId + ") — ";
    }
    sender.sendMessage(
        identity
            + "Leaf status — Saved choice: "
            + onOff(status.savedChoice())
            + "; active: "
            + yesNo(status.activeProtection())
            + "; locked: "
            + yesNo(status.locked())
            + "; global: "
            + onOff(status.globallyEnabled())
            + "; first join: "
            + status.firstJoin()
            + ".");
  }

  /**
   * Any result other than CHANGED is worded as "was already".
   */
  private static String changeMessage(String subject, boolean enabled, LeafRuntime.Change change) {
    String value = onOff(enabled);
    return change == LeafRuntime.Change.CHANGED
        ? subject + " changed to " + value + "."
        : subject + " was already " + value + ".";
  }

  /**
   * Case-insensitive; any word other than on or off throws, which onCommand reports.
   */
  private static boolean parseOnOff(String value) {
    if (value.equalsIgnoreCase("on")) {
      return true;
    }
    if (value.equalsIgnoreCase("off")) {
      return false;
    }
    throw new IllegalArgumentException("value must be on or off");
  }

  private static void sendUsage(CommandSender sender) {
    sender.sendMessage("Usage: /leaf <on|off|status|enabled|strength|player>");
  }

  /**
   * Case-insensitive prefix filter that keeps each candidate's own casing and order, so partial
   * "ST" against status, strength, enabled gives status and strength. An empty partial matches
   * every candidate, and the result is immutable.
   */
  static List<String> matching(List<String> candidates, String partial) {
    String normalized = partial.toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    for (String candidate : candidates) {
      if (candidate.toLowerCase(Locale.ROOT).startsWith(normalized)) {
        matches.add(candidate);
      }
    }
    return List.copyOf(matches);
  }

  private static String onOff(boolean value) {
    return value ? "on" : "off";
  }

  private static String yesNo(boolean value) {
    return value ? "yes" : "no";
  }
}
