package oracle.spatial.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server-side start: a new JVM runs the README's example, which calls the wrapper with no
 * getConnection, so the functions work on the connection the wrapper's static block opened.
 */
class ServerSideStartTest
{
  @Test
  void exampleRunsOnTheDefaultConnection() throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // A new JVM runs the wrapper's static block afresh, so no getConnection from this JVM applies.
    // The same class path finds the example and the driver.
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "TopoExample").redirectErrorStream(true).start();
    // A hang fails after 60 seconds instead of blocking the build.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The example's output is the failure message, to show what it printed.
    assertEquals(0, p.exitValue(), out);
    for (String line : new String[] { "edges: 2, 3, 4", "face holding (8, 3): 2", "validateTopology: TRUE", "node 4 as WKT: POINT (10 10)",
                                      "POLYGON ((0 0, 10 0, 10 10, 0 0))" })
      assertTrue(out.contains(line), out);
  }
}
