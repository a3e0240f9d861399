/*
 * Runs Leaf end to end: each test starts the Server stub on a temporary folder, loads the compiled
 * plug-in from target/classes, feeds console lines and compares the captured output and the files
 * under plugins/Leaf. start builds a fresh server and can be called again in one test to act as a
 * restart on the same folder. run clears the output first, so each result holds only its own
 * lines. Tests cover config and state validation, join and quit, combat opt-out, locks, admin
 * commands, tab completion, periodic saving and a failed state write.
 */
package games.dmg.leaf;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives Leaf, loaded from target/classes by the stand-in server, with console lines. */
final class LeafPluginTest {
  /** Steve's offline-mode UUID. */
  private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
  /**
   * The look line for Steve with no Leaf prefix, team or Resistance.
   */
  private static final String PLAIN_STEVE =
      "Steve: display 'Steve', list 'Steve', team none, Resistance none\n";

  @TempDir Path folder;
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  /**
   * Replaced by each start; the previous server is not stopped.
   */
  private Server server;

  private String start(String... lines) throws IOException {
    server = new Server(folder, new PrintStream(output, true, UTF_8));
    server.load(Path.of("target/classes"));
    return run(lines);
  }

  private String run(String... lines) {
    output.reset();
    for (String line : lines) {
      server.run(line);
    }
    return output.toString(UTF_8);
  }

  private Path data(String name) {
    return folder.resolve("plugins/Leaf").resolve(name);
  }

  private void write(String name, String text) throws IOException {
    Files.createDirectories(data(name).getParent());
    Files.writeString(data(name), text);
  }

  private boolean choiceOn(String name) {
    // Queries through the console, which the stub lets pass every permission check.
    return run("leaf player " + name + " status").contains("Saved choice: on");
  }

  private void assertDisabledBy(String name, String text) throws IOException {
    write(name, text);
    // This is the stub's reply when no leaf command is registered, as after disablePlugin clears
    // commands.
    assertEquals("Unknown command: leaf\n", start("leaf status"));
  }

  @Test
  void enableCopiesBundledConfigAndInvalidFilesDisableLeaf() throws IOException {
    // The copied bundled config has enabled true, so turning it on reports no change.
    assertEquals("Global Leaf was already on.\n", start("leaf enabled on"));
    String config = Files.readString(data("config.yml"));
    assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), config);
    assertDisabledBy("config.yml", config.replace("resistance-level: 1", "resistance-level: 9"));
    assertDisabledBy("config.yml", config.replace("enabled: true", "enabled: maybe"));
    write("config.yml", config);
    // A valid config is restored first so only the bad state.yml can cause the failure.
    assertDisabledBy("state.yml", "players: 5");
  }

  @Test
  void firstJoinProtectsAndStoresAndQuitRestores() throws IOException {
    start("join Steve");
    assertEquals("Steve: display '§a[Leaf] Steve', list '§a[Leaf] Steve', "
        + "team leaf_protected prefix '§a[Leaf] ', Resistance 1\n", run("look Steve"));
    assertTrue(Files.readString(data("state.yml")).contains(STEVE + ":\n  latest-name: Steve\n"));
    assertEquals("Steve left the game\n" + PLAIN_STEVE, run("quit Steve", "look Steve"));
  }

  @Test
  void hurtingAnotherPlayerGivesUpOwnProtection() throws IOException {
    // A self-hit, a hit by the locked Alex and, next, a hit that deals nothing are all expected to
    // leave both choices on.
    start("join Steve", "join Alex", "hit Steve Steve 4", "leaf player Alex locked on",
        "hit Alex Steve 4", "leaf strength 5");
    // At strength 5 the stub's reduction is 5 × 20 % = 100 %, so 4 damage becomes 0.0.
    assertEquals("Alex took 0.0 damage\n", run("hit Steve Alex 4"));
    assertTrue(choiceOn("Steve") && choiceOn("Alex"));
    // With Alex unlocked, a melee hit and a projectile both count, turning both choices off.
    run("leaf strength 1", "leaf player Alex locked off", "hit Steve Alex 4", "shoot Alex Steve 4");
    assertTrue(!choiceOn("Steve") && !choiceOn("Alex"));
  }

  @Test
  void playerSwitchesOwnProtectionUnlessLocked() throws IOException {
    start("join Steve");
    // The second off is UNCHANGED and gets the already message.
    assertEquals(
        "[Steve] Leaf protection changed to off.\n[Steve] Leaf protection was already off.\n",
        run("as Steve leaf off", "as Steve leaf off"));
    assertTrue(run("as Steve leaf status").startsWith(
        "[Steve] Leaf status — Saved choice: off; active: no; locked: no; global: on;"));
    run("leaf player Steve locked on");
    assertEquals(
        "[Steve] §cYour Leaf protection is locked by an admin.\n", run("as Steve leaf on"));
    // The console has no player to change, so the request fails.
    assertEquals("Leaf request failed: this command must be run by a player. "
        + "No partial change was applied.\n", run("leaf on"));
  }

  @Test
  void adminSettingsRewriteConfigAndReachOnlinePlayers() throws IOException {
    start("join Steve", "join Alex", "leaf strength 3");
    assertTrue(run("look Alex").endsWith("Resistance 3\n"));
    run("leaf enabled off");
    assertEquals(PLAIN_STEVE, run("look Steve"));
    String config = Files.readString(data("config.yml"));
    assertTrue(config.contains("enabled: false") && config.contains("resistance-level: 3"));
    // 9 breaks the 1-to-5 rule and Steve lacks the admin permission; the next assertion checks
    // that neither rewrote config.yml.
    assertEquals("Leaf request failed: resistance-level must be from 1 through 5. "
        + "No partial change was applied.\n[Steve] Leaf request failed: "
        + "you do not have permission to administer Leaf. No partial change was applied.\n",
        run("leaf strength 9", "as Steve leaf strength 2"));
    assertEquals(config, Files.readString(data("config.yml")));
  }

  @Test
  void adminTargetsStoredPlayersByNameOrUuid() throws IOException {
    start("join Steve");
    // The UUID and the lower-case name both resolve to Steve; Bob was never stored.
    assertEquals("Steve (" + STEVE + ") enabled changed to off.\n"
        + "Steve (" + STEVE + ") locked changed to on.\n"
        + "Leaf request failed: unknown player: Bob. No partial change was applied.\n",
        run("leaf player " + STEVE + " enabled off", "leaf player steve locked on",
            "leaf player Bob status"));
    assertTrue(run("leaf player STEVE status").startsWith("Steve (" + STEVE
        + ") — Leaf status — Saved choice: off; active: no; locked: yes; global: on;"));
  }

  @Test
  void tabCompletionFollowsPermissions() throws IOException {
    start("join Steve", "join Alex", "op Alex");
    // Steve, not an operator, gets only the player subcommands and nothing under player; Alex, an
    // operator, gets all six and the stored names sorted.
    assertEquals("[on, off, status]\n[]\n[on, off, status, enabled, strength, player]\n"
        + "[Alex, Steve]\n[locked]\n", run("tab Steve leaf ", "tab Steve leaf player ",
            "tab Alex leaf ", "tab Alex leaf player ", "tab Alex leaf player Steve l"));
  }

  @Test
  void newNameIsSavedEveryThirtySecondsAndOnDisable() throws IOException {
    // Steve's UUID stored under an older name, so joining as Steve only renames in memory.
    String old = STEVE + ":\n  latest-name: OldSteve\n  first-join: '2026-01-01T00:00:00Z'\n"
        + "  saved-choice: true\n  locked: false\n";
    write("state.yml", old);
    // 599 ticks leave the file unchanged; the 600th, thirty seconds at 20 ticks a second, saves
    // it.
    start("join Steve", "tick 599");
    assertEquals(old, Files.readString(data("state.yml")));
    run("tick 1");
    assertTrue(Files.readString(data("state.yml")).contains("latest-name: Steve"));
    write("state.yml", old);
    // A fresh server acts as a restart; stop disables the plug-in, after which the new name is on
    // disk.
    start("join Steve", "stop");
    assertTrue(Files.readString(data("state.yml")).contains("latest-name: Steve"));
  }

  @Test
  void failedStateWriteChangesNothing() throws IOException {
    // A directory named state.yml.tmp makes the temporary write fail, so Steve's first join cannot
    // be stored and he gets no protection.
    Files.createDirectories(data("state.yml.tmp"));
    assertEquals("Steve joined the game\n"
        + "[Steve] Leaf protection is unavailable because state could not be saved.\n"
        + PLAIN_STEVE, start("join Steve", "look Steve"));
    Files.delete(data("state.yml.tmp"));
    run("join Alex");
    // Alex is stored as on; with the write failing again, his off request fails and both memory
    // and file still say on.
    Files.createDirectories(data("state.yml.tmp"));
    assertTrue(run("as Alex leaf off").startsWith("[Alex] Leaf request failed: "));
    assertTrue(
        choiceOn("Alex") && Files.readString(data("state.yml")).contains("saved-choice: true"));
  }
}
