// Stand-in for Bukkit's FileConfiguration (stubs/).
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** A missing file gives an empty configuration. */
  public static FileConfiguration load(Path file) {
    FileConfiguration configuration = new FileConfiguration();
    try {
      if (Files.exists(file)) {
        Map<String, Object> loaded = new Yaml().load(Files.readString(file));
        if (loaded != null) {
          configuration.values.putAll(loaded);
        }
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
    return configuration;
  }

  public void save(Path file) throws IOException {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    Files.writeString(file, new Yaml(options).dump(values));
  }

  /** Nested sections stay maps, so deep only matters to a real server. */
  public Map<String, Object> getValues(boolean deep) {
    return new LinkedHashMap<>(values);
  }

  /**
   * Unlike Bukkit, a dotted path is stored as one flat key, and a null value is kept rather than
   * removing the key.
   */
  public void set(String path, Object value) {
    values.put(path, value);
  }
}
