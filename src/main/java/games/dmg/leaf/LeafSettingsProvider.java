package games.dmg.leaf;

/** Holds the settings in force; the runtime swaps in a new copy when an admin changes them. */
public final class LeafSettingsProvider {
  private volatile LeafSettings settings;

  public LeafSettingsProvider(LeafSettings settings) {
    this.settings = settings;
  }

  public LeafSettings get() {
    return settings;
  }

  public void set(LeafSettings settings) {
    this.settings = settings;
  }
}
