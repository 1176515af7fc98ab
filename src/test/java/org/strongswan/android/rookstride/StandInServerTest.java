/*
 * Signs in over Ssh to servers 1 and 2 from StandInServers and reads each probe. It checks that
 * both report Ubuntu 24.04 and a 64-character lowercase hex machine id. The servers must already
 * be running.
 */
package org.strongswan.android.rookstride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
  @Test public void signsInToTwoServersAndReadsTheirProbes() throws Exception {
    String[] machines = new String[2];
    for (int n = 1; n <= 2; n++) {
      try (Ssh ssh = new Ssh(StandInServers.gateway(n))) {
        JSONObject probe = ssh.probe();
        assertEquals("ubuntu", probe.getString("os"));
        assertEquals("24.04", probe.getString("version"));
        machines[n - 1] = probe.getString("machine");
        assertTrue(machines[n - 1].matches("[a-f0-9]{64}"));
      }
    }
    // Different ids show that two separate machines answered, not one machine twice.
    assertNotEquals(machines[0], machines[1]);
  }
}
