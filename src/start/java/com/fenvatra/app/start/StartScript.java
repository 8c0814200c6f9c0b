package com.fenvatra.app.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and plays a Dart call script, one line a call
 * or host line (README, "Start"). -Dscript=FILE names the script; scripts/example.txt by default.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScript {
  @Test
  public void play() throws Exception {
    // A relative path resolves against the working directory the test runs in.
    String script = System.getProperty("script", "scripts/example.txt");
    DartHost host = new DartHost();
    // Lines run in order; one that throws ends the test here.
    for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) host.run(line);
    // This is reached only when every line ran without throwing.
    host.destroy();
  }
}
