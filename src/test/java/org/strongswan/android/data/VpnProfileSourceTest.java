/*
 * Inserts a profile through VpnProfileSqlDataSource and closes it, then reads, updates and deletes
 * that same profile through VpnProfileSource opened on the application. This shows the two sources
 * see one store.
 */
package org.strongswan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileSourceTest {

  @Test public void sourceSeesUpdatesAndDeletesProfilesTheSqlStoreInserted() {
    VpnProfile profile = new VpnProfile();
    String uuid = UUID.randomUUID().toString();
    profile.setUUID(UUID.fromString(uuid));
    profile.setGateway("vpn.test");
    profile.setUsername("ann");
    profile.setVpnType(VpnType.IKEV2_EAP);
    profile.setCertificateAlias("local:" + "a".repeat(40));
    profile.setSplitTunneling(3);
    VpnProfileDataSource sql = new VpnProfileSqlDataSource().open();
    assertNotNull(sql.insertProfile(profile));
    sql.close();
    VpnProfileDataSource source = new VpnProfileSource(RuntimeEnvironment.getApplication()).open();
    try {
      VpnProfile seen = source.getVpnProfile(uuid);
      assertEquals("vpn.test", seen.getGateway());
      assertEquals(VpnType.IKEV2_EAP, seen.getVpnType());
      assertEquals(Integer.valueOf(3), seen.getSplitTunneling());
      // The port was never set, so it must read back as null, not as a default.
      assertNull(seen.getPort());
      seen.setCertificateAlias(null);
      assertTrue(source.updateVpnProfile(seen));
      // Fetching again, instead of checking the object just changed, proves the null alias was
      // written to the store.
      assertNull(source.getVpnProfile(uuid).getCertificateAlias());
      assertTrue(source.deleteVpnProfile(seen));
      // After the delete, a lookup by the same id returns null rather than throwing.
      assertNull(source.getVpnProfile(uuid));
    } finally {
      source.close();
    }
  }
}
