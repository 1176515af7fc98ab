/*
 * UbuntuCompatibility.require accepts ubuntu 24.04. It throws IOException for an older Ubuntu,
 * another distribution and empty fields. This test runs under plain JUnit.
 */
package org.strongswan.android.rookstride;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

public class UbuntuCompatibilityTest {
  @Test public void onlyUbuntu2404Passes() throws Exception {
    UbuntuCompatibility.require(new JSONObject().put("os", "ubuntu").put("version", "24.04"), false);
    for (String[] other : new String[][] {{"ubuntu", "22.04"}, {"debian", "12"}, {"", ""}}) {
      JSONObject probe = new JSONObject().put("os", other[0]).put("version", other[1]);
      assertThrows(IOException.class, () -> UbuntuCompatibility.require(probe, true));
    }
  }
}
