/*
 * Tests NativeProfiles.validate, which accepts a well-formed definition for its protocol and
 * throws for a broken one. The tests use OpenVPN sign-ins and their exports, worker sign-ins,
 * VLESS links and Amnezia configs. It also tests openVpnCredentials, which returns credentials
 * only from the stored sign-in, not from the exported text.
 */
package org.strongswan.android.rookstride.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.TestHost;
import org.strongswan.android.rookstride.ConnectionExport;
import org.strongswan.android.rookstride.PasswordSignIn;
import org.strongswan.android.rookstride.PublicTrustRoots;

@RunWith(RobolectricTestRunner.class)
public class NativeProfilesTest {
  /**
   * A fixed UUID that serves as both the VLESS user id and the id passed to the export.
   */
  private static final String ID = "6c5b0b6e-8d0a-4c55-9a0e-2f1d3b7c9e41";
  private String roots;

  @Before public void setUp() throws Exception {
    TestHost.install();
    // Reads the trust roots that PasswordSignIn embeds in each definition.
    roots = PublicTrustRoots.read();
  }

  /**
   * Any exception type counts as a refusal.
   */
  private static void refused(String protocol, String content) {
    assertThrows(Exception.class, () -> NativeProfiles.validate(protocol, content));
  }

  @Test public void openVpnSignInAndItsExportAreAcceptedBrokenOnesRefused() throws Exception {
    String wrapper = PasswordSignIn.definition("openvpn", "vpn.example.net", "alice", "s3cret-pass", roots).toString();
    NativeProfiles.validate("openvpn", wrapper);
    // The stored sign-in carries the password, and openVpnCredentials returns it.
    assertEquals("s3cret-pass", NativeProfiles.openVpnCredentials(wrapper).getString("password"));
    String text = ConnectionExport.fromStored(ID, new JSONObject().put("protocol", "openvpn").put("content", wrapper)).content;
    NativeProfiles.validate("openvpn", text);
    // The exported text validates but carries no credentials, so an empty object comes back.
    assertEquals(0, NativeProfiles.openVpnCredentials(text).length());
    // (?m) makes ^ and $ match at each line, so only the first remote line is blanked.
    refused("openvpn", text.replaceFirst("(?m)^remote .*$", ""));
    // Cutting the text before "</ca>" leaves an unterminated CA block.
    refused("openvpn", text.substring(0, text.indexOf("</ca>")));
    refused("openvpn", new JSONObject(wrapper).put("login", "bad login").toString());
  }

  @Test public void workerSignInIsAcceptedBrokenOnesRefused() throws Exception {
    JSONObject definition = PasswordSignIn.definition("hysteria2", "vpn.example.net:8443", "alice", "s3cret-pass", roots);
    NativeProfiles.validate("hysteria2", definition.toString());
    // A hysteria2 definition validated as naive must be refused, so a definition is tied to its
    // protocol.
    refused("naive", definition.toString());
    // A certificate that is only a PEM header, or a port of 0, must be refused.
    refused("hysteria2", new JSONObject(definition.toString()).put("certificate", "-----BEGIN CERTIFICATE-----").toString());
    refused("hysteria2", new JSONObject(definition.toString()).put("port", 0).toString());
  }

  @Test public void vlessLinksMatchTheirTransport() throws Exception {
    String link = "vless://" + ID + "@vpn.example.net:443?type=tcp&security=reality&sni=www.example.com"
        + "&pbk=SbVKOEMjK0sIlbwg4akyBg5mL5KZwwB-ed4eEE7YnRc&sid=6ba85179e30d4fc2&flow=xtls-rprx-vision#Home\n";
    NativeProfiles.validate("xray", link);
    // The same link passes as xhttp once its type is xhttp, while the tcp link fails as xhttp.
    NativeProfiles.validate("xhttp", link.replace("type=tcp", "type=xhttp"));
    refused("xhttp", link);
    refused("xray", link.replace("security=reality", "security=none"));
    // The link is refused if security is not reality or if the user part is not a UUID.
    refused("xray", link.replace(ID, "not-a-uuid"));
  }

  @Test public void amneziaNeedsAPeer() throws Exception {
    String key = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    // The same key string fills both the private key and the peer key.
    String config = "[Interface]\nPrivateKey = " + key + "\nAddress = 10.8.0.2/32\n";
    NativeProfiles.validate("awg", config + "[Peer]\nPublicKey = " + key + "\nEndpoint = vpn.example.net:51820\n");
    // An Interface section with no Peer is refused, and so is a valid-looking config filed as
    // ikev2.
    refused("awg", config);
    refused("ikev2", config);
  }
}
