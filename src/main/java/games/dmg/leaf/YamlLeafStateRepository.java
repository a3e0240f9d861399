/*
 * Reads and writes the player state map as YAML: load turns each top-level UUID key's section into
 * a PlayerLeafState, and save writes the same keys back as block-style YAML. A missing file loads
 * as empty state, and malformed content becomes an IOException naming the file. save builds the
 * whole file from the given state each time, so it replaces every player's section.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** state.yml: one section per player UUID. */
public final class YamlLeafStateRepository {
  private final Path file;

  public YamlLeafStateRepository(Path file) {
    this.file = file;
  }

  public LeafPersistentState load() throws IOException {
    if (Files.notExists(file)) {
      return LeafPersistentState.empty();
    }
    try {
      // An empty file gives a null root and so no players; a top-level value that is not a map, or
      // a section such as players: 5, fails a cast and is reported as invalid.
      Map<?, ?> root = new Yaml().load(Files.readString(file));
      Map<UUID, PlayerLeafState> players = new HashMap<>();
      if (root != null) {
        for (Map.Entry<?, ?> entry : root.entrySet()) {
          Map<?, ?> section = (Map<?, ?>) entry.getValue();
          players.put(
              UUID.fromString((String) entry.getKey()),
              new PlayerLeafState(
                  (String) section.get("latest-name"),
                  Instant.parse((String) section.get("first-join")),
                  (Boolean) section.get("saved-choice"),
                  (Boolean) section.get("locked")));
        }
      }
      return new LeafPersistentState(players);
    } catch (RuntimeException exception) {
      // Wrong types, missing keys, bad UUIDs or dates, and YAML syntax errors all land here.
      throw new IOException("Invalid Leaf state file " + file, exception);
    }
  }

  /** Writes a temporary file and moves it over state.yml, so a failed write keeps the old one. */
  public void save(LeafPersistentState state) throws IOException {
    Map<String, Object> root = new LinkedHashMap<>();
    state.players().forEach((id, player) -> {
      Map<String, Object> section = new LinkedHashMap<>();
      section.put("latest-name", player.latestName());
      // Instant.toString gives ISO-8601 text that Instant.parse in load reads back.
      section.put("first-join", player.firstJoin().toString());
      section.put("saved-choice", player.savedChoice());
      section.put("locked", player.locked());
      root.put(id.toString(), section);
    });
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    Files.createDirectories(file.getParent());
    // The temporary file sits beside state.yml so the move stays in one directory, as ATOMIC_MOVE
    // needs; if a directory already holds that name, writeString fails and state.yml is untouched.
    Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
    Files.writeString(temporary, new Yaml(options).dump(root));
    Files.move(
        temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
