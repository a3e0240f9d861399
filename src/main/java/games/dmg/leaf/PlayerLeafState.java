package games.dmg.leaf;

import java.time.Instant;

/** One player's stored Leaf state. */
public record PlayerLeafState(
    String latestName, Instant firstJoin, boolean savedChoice, boolean locked) {}
