package org.strongswan.android.rookstride;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * The stand-in servers stubs/server/start brought up, read from servers.json in $ROOKSTRIDE_SERVERS
 * (default target/stand-in-servers). Fails when they are not running.
 */
public final class StandInServers {
  private StandInServers() {}

  /** Server n (from 1) as a record signed in to as root by password, its ECDSA host key pinned. */
  public static Gateway gateway(int n) throws Exception {
    String folder = System.getenv().getOrDefault("ROOKSTRIDE_SERVERS", "target/stand-in-servers");
    Path file = Paths.get(folder, "servers.json");
    JSONObject server = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
        .getJSONArray("servers").getJSONObject(n - 1);
    return new Gateway(new JSONObject().put("host", server.getString("host")).put("port", server.getInt("port"))
        .put("admin", server.getString("admin")).put("sshPassword", server.getString("password"))
        .put("sshKeyType", "ecdsa-sha2-nistp256")
        .put("fingerprint", server.getJSONObject("fingerprints").getString("ecdsa-sha2-nistp256")));
  }

  /** Runs stubs/server/stop or restart for server n: it stops answering, or answers again with its files kept. */
  public static void run(String script, int n) throws Exception {
    if (new ProcessBuilder("stubs/server/" + script, String.valueOf(n)).inheritIO().start().waitFor() != 0)
      throw new IllegalStateException(script + " " + n + " failed");
  }
}
