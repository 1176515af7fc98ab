/*
 * Builds two lookup tables that turn a text identifier into an Android string resource id, filled
 * once when the class is initialized. KEYS is keyed by short message keys: the m_ keys and dotted
 * names such as nav.home. SOURCE is keyed by the full English text of the m_ entries, so either
 * the key or the text of a message reaches the same id. Each m_ entry puts one R.string id into
 * both maps on the same line, while dotted keys go only into KEYS. The maps hold only integer ids;
 * turning an id into displayed text is left to whatever reads them.
 */
package org.strongswan.android.rookstride;

import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.R;

/**
 * Declared final with only static members and no explicit constructor, so Java gives it a default
 * constructor with the class's own package-private access. Only code in
 * org.strongswan.android.rookstride can name KEYS and SOURCE. The JVM runs the static block once,
 * before the first read of either field. Its class-initialization lock makes all these puts
 * visible to any thread that reads the maps afterwards. Neither map is wrapped as unmodifiable, so
 * a put or remove from package code after initialization changes lookups for every later reader.
 */
final class RookStrings {
    // Message key -> string resource id
    static final Map<String, Integer> KEYS=new HashMap<String, Integer>();
    // English source text -> string resource id
    static final Map<String, Integer> SOURCE=new HashMap<String, Integer>();
    static {
// Each line of this shape writes one id twice, under the m_ key in KEYS and under the English text
// in SOURCE. Keeping the two ids identical is what lets a caller holding either form reach the
// same resource. Editing one put without the other would make the key and the text resolve to
// different strings. The resource name is rs_ followed by the key unchanged: key m_9e4635769f0a
// pairs with R.string.rs_m_9e4635769f0a. A reference to an R.string field that does not exist is a
// compile error, so each id named here must exist in the generated R class.
KEYS.put("m_9e4635769f0a", R.string.rs_m_9e4635769f0a); SOURCE.put("Gateways", R.string.rs_m_9e4635769f0a);
KEYS.put("m_82693863fab8", R.string.rs_m_82693863fab8); SOURCE.put("Saved gateway data could not be unlocked. It has been preserved.", R.string.rs_m_82693863fab8);
KEYS.put("m_4664827f8e89", R.string.rs_m_4664827f8e89); SOURCE.put("Progress", R.string.rs_m_4664827f8e89);
// This source text is a script expression rather than a sentence, but it is stored and matched
// exactly like the others. get with the identical expression returns this id. Any change in
// spacing, the && operator or the parentheses produces a different string and a null result.
KEYS.put("m_c062fcbd227c", R.string.rs_m_c062fcbd227c); SOURCE.put("window.rookStopNarration && window.rookStopNarration()", R.string.rs_m_c062fcbd227c);
KEYS.put("m_6d09cf574882", R.string.rs_m_6d09cf574882); SOURCE.put("Stories", R.string.rs_m_6d09cf574882);
KEYS.put("m_8dd65d0952ed", R.string.rs_m_8dd65d0952ed); SOURCE.put("Guide", R.string.rs_m_8dd65d0952ed);
KEYS.put("m_1495fa597394", R.string.rs_m_1495fa597394); SOURCE.put("Could not save gateway settings securely.", R.string.rs_m_1495fa597394);
// The dash in this text is an em dash character, not an ASCII hyphen. Matching compares code units
// exactly, so a caller that spells the same sentence with a hyphen or a double hyphen gets null.
KEYS.put("m_98bf3ea71938", R.string.rs_m_98bf3ea71938); SOURCE.put("Demo data — add your own gateway to perform this action.", R.string.rs_m_98bf3ea71938);
KEYS.put("m_adac26c531b3", R.string.rs_m_adac26c531b3); SOURCE.put("Action needs attention", R.string.rs_m_adac26c531b3);
KEYS.put("m_b0cf695b0ff0", R.string.rs_m_b0cf695b0ff0); SOURCE.put("The action could not finish.", R.string.rs_m_b0cf695b0ff0);
KEYS.put("m_7d9eb7acb13e", R.string.rs_m_7d9eb7acb13e); SOURCE.put("Close", R.string.rs_m_7d9eb7acb13e);
KEYS.put("m_e103ed64a00f", R.string.rs_m_e103ed64a00f); SOURCE.put("Read guide", R.string.rs_m_e103ed64a00f);
KEYS.put("m_930992de891b", R.string.rs_m_930992de891b); SOURCE.put("RookVoice", R.string.rs_m_930992de891b);
// Matching is case-sensitive. DEMO and ADMIN are stored in capitals, so a lookup of Demo or admin
// misses. The lowercase or mixed-case variants used elsewhere are separate entries with their own
// ids.
KEYS.put("m_4ff006ca6b88", R.string.rs_m_4ff006ca6b88); SOURCE.put("DEMO", R.string.rs_m_4ff006ca6b88);
KEYS.put("m_835d6dc88b70", R.string.rs_m_835d6dc88b70); SOURCE.put("ADMIN", R.string.rs_m_835d6dc88b70);
// The trailing space after the middle dot is part of the key. "Working ·" without that final space
// has a different hash and returns null, so a fragment that ends in a separator must be passed
// with its space intact.
KEYS.put("m_4f4755b4d4c6", R.string.rs_m_4f4755b4d4c6); SOURCE.put("Working · ", R.string.rs_m_4f4755b4d4c6);
// Here the padding is at the start: a space, a middle dot, another space, then the words. Only
// this padded form is present. "· Tap to view" without the leading space is a different string
// that has no entry.
KEYS.put("m_e39d8a94c065", R.string.rs_m_e39d8a94c065); SOURCE.put(" · Tap to view", R.string.rs_m_e39d8a94c065);
KEYS.put("m_cd23ffc5a24d", R.string.rs_m_cd23ffc5a24d); SOURCE.put("View installation progress", R.string.rs_m_cd23ffc5a24d);
KEYS.put("m_7e62d0f4b35b", R.string.rs_m_7e62d0f4b35b); SOURCE.put("Sample data. No server is connected.", R.string.rs_m_7e62d0f4b35b);
KEYS.put("m_356e6cddb39f", R.string.rs_m_356e6cddb39f); SOURCE.put("No browser available", R.string.rs_m_356e6cddb39f);
KEYS.put("m_7db20897053b", R.string.rs_m_7db20897053b); SOURCE.put("People", R.string.rs_m_7db20897053b);
KEYS.put("m_6fa3cbf451b2", R.string.rs_m_6fa3cbf451b2); SOURCE.put("Sessions", R.string.rs_m_6fa3cbf451b2);
// A near-identical message exists further down, ending "reopen and check the recorded job."
// instead of "check the recorded installation.". Because matching is on the whole string, each
// text keeps its own key and id, and a lookup with one never returns the other's id.
KEYS.put("m_0a0f77c795b2", R.string.rs_m_0a0f77c795b2); SOURCE.put("Phone polling ended. Detached VPS jobs may continue; check the recorded installation.", R.string.rs_m_0a0f77c795b2);
KEYS.put("m_f1eb4e9b6189", R.string.rs_m_f1eb4e9b6189); SOURCE.put("Two-server", R.string.rs_m_f1eb4e9b6189);
KEYS.put("m_2d91aa44edb6", R.string.rs_m_2d91aa44edb6); SOURCE.put("Enrollment", R.string.rs_m_2d91aa44edb6);
KEYS.put("m_946e7d445de2", R.string.rs_m_946e7d445de2); SOURCE.put("Single-server", R.string.rs_m_946e7d445de2);
// This fragment and the next are padded with a space on both sides around their words and
// separators. Trimming a caller's string before lookup would drop those spaces and turn each hit
// into a null.
KEYS.put("m_7fb5055f7ab3", R.string.rs_m_7fb5055f7ab3); SOURCE.put(" setup · ", R.string.rs_m_7fb5055f7ab3);
KEYS.put("m_8e89b0981dc9", R.string.rs_m_8e89b0981dc9); SOURCE.put(" complete · ", R.string.rs_m_8e89b0981dc9);
KEYS.put("m_b49af720bf84", R.string.rs_m_b49af720bf84); SOURCE.put("Node reboot required", R.string.rs_m_b49af720bf84);
KEYS.put("m_73b6e48a1b55", R.string.rs_m_73b6e48a1b55); SOURCE.put("Later", R.string.rs_m_73b6e48a1b55);
KEYS.put("m_cceb99878be9", R.string.rs_m_cceb99878be9); SOURCE.put("Reboot this node", R.string.rs_m_cceb99878be9);
KEYS.put("m_c51933cffb72", R.string.rs_m_c51933cffb72); SOURCE.put("Scheduling the owned reboot", R.string.rs_m_c51933cffb72);
KEYS.put("m_b97507adb5bb", R.string.rs_m_b97507adb5bb); SOURCE.put("Reboot requested. Wait for SSH, then resume the pair.", R.string.rs_m_b97507adb5bb);
KEYS.put("m_1bb86dbeb58b", R.string.rs_m_1bb86dbeb58b); SOURCE.put("Rook is on the route.", R.string.rs_m_1bb86dbeb58b);
KEYS.put("m_c8c1700baa33", R.string.rs_m_c8c1700baa33); SOURCE.put("Browse the guide or stories while setup runs. Return here using the progress shortcut.", R.string.rs_m_c8c1700baa33);
KEYS.put("m_3e6a71131b55", R.string.rs_m_3e6a71131b55); SOURCE.put("No installation has started yet.", R.string.rs_m_3e6a71131b55);
KEYS.put("m_41a634b9ee41", R.string.rs_m_41a634b9ee41); SOURCE.put("Rook, your installation guide", R.string.rs_m_41a634b9ee41);
// Long texts work as keys like short ones. String.hashCode scans every character once per String
// instance and then caches the result. A hit still needs equals to compare the whole text with the
// stored key, so any one-character difference anywhere in these sentences means a miss.
KEYS.put("m_a4f11048aa36", R.string.rs_m_a4f11048aa36); SOURCE.put("A planning range, not a countdown. Package downloads, network waits and a required reboot can take longer. The bar counts finished checkpoints.", R.string.rs_m_a4f11048aa36);
KEYS.put("m_465f6700944f", R.string.rs_m_465f6700944f); SOURCE.put("Waiting for the current server stage", R.string.rs_m_465f6700944f);
KEYS.put("m_dace85f8e12e", R.string.rs_m_dace85f8e12e); SOURCE.put("Keep exploring.", R.string.rs_m_dace85f8e12e);
// The apostrophe here is the typographic right single quotation mark, while the later "Rook's
// gateway" entry uses the ASCII apostrophe. The two kinds are different characters. A caller must
// use the same one as the stored text, or the lookup returns null.
KEYS.put("m_43c14bd0f933", R.string.rs_m_43c14bd0f933); SOURCE.put("Read Rook’s worlds", R.string.rs_m_43c14bd0f933);
KEYS.put("m_aef0036479b1", R.string.rs_m_aef0036479b1); SOURCE.put("Learn the architecture", R.string.rs_m_aef0036479b1);
KEYS.put("m_92d70e5d38de", R.string.rs_m_92d70e5d38de); SOURCE.put("A stopped phone coordinator does not cancel detached VPS jobs. Resume uses the recorded owner and stages. Do not reset a running job.", R.string.rs_m_92d70e5d38de);
KEYS.put("m_da8b1418b83a", R.string.rs_m_da8b1418b83a); SOURCE.put("Check and resume", R.string.rs_m_da8b1418b83a);
KEYS.put("m_275dcf6b841a", R.string.rs_m_275dcf6b841a); SOURCE.put("Open the saved gateway and inspect its job first.", R.string.rs_m_275dcf6b841a);
KEYS.put("m_97f5dd793a8a", R.string.rs_m_97f5dd793a8a); SOURCE.put("Own your route.", R.string.rs_m_97f5dd793a8a);
KEYS.put("m_1b8c939b194d", R.string.rs_m_1b8c939b194d); SOURCE.put("Your gateways. Your access. One place to steer.", R.string.rs_m_1b8c939b194d);
KEYS.put("m_3cfc7db1f000", R.string.rs_m_3cfc7db1f000); SOURCE.put("Meet your next gateway.", R.string.rs_m_3cfc7db1f000);
KEYS.put("m_17f2d351c7ae", R.string.rs_m_17f2d351c7ae); SOURCE.put("Bring a fresh VPS. Rook will take care of the setup, then help you share and manage access.", R.string.rs_m_17f2d351c7ae);
KEYS.put("m_da8b7d4613fe", R.string.rs_m_da8b7d4613fe); SOURCE.put("Add your first gateway", R.string.rs_m_da8b7d4613fe);
KEYS.put("m_87a469130530", R.string.rs_m_87a469130530); SOURCE.put("Add a two-server gateway", R.string.rs_m_87a469130530);
KEYS.put("m_d647790cd480", R.string.rs_m_d647790cd480); SOURCE.put("Explore a sample gateway", R.string.rs_m_d647790cd480);
KEYS.put("m_9b1bb16adec5", R.string.rs_m_9b1bb16adec5); SOURCE.put("Read the field guide", R.string.rs_m_9b1bb16adec5);
KEYS.put("m_8f681a431683", R.string.rs_m_8f681a431683); SOURCE.put("Sample gateway", R.string.rs_m_8f681a431683);
KEYS.put("m_3564c181c43a", R.string.rs_m_3564c181c43a); SOURCE.put("This phone is connected", R.string.rs_m_3564c181c43a);
// The trailing ellipsis is a single Unicode character, not three periods. "VPN is connecting..."
// typed with periods has a different length and hash, so it does not match this entry.
KEYS.put("m_fd694fe3f298", R.string.rs_m_fd694fe3f298); SOURCE.put("VPN is connecting…", R.string.rs_m_fd694fe3f298);
KEYS.put("m_182bf2ce919b", R.string.rs_m_182bf2ce919b); SOURCE.put("Ready when you are.", R.string.rs_m_182bf2ce919b);
KEYS.put("m_46cad479a15b", R.string.rs_m_46cad479a15b); SOURCE.put("Preview of your connection panel", R.string.rs_m_46cad479a15b);
KEYS.put("m_acfc5be785a9", R.string.rs_m_acfc5be785a9); SOURCE.put("Disconnect", R.string.rs_m_acfc5be785a9);
// Connect is a substring of Disconnect, but HashMap does no partial or prefix matching. Each text
// finds only its own entry, and a lookup of "Connect" never returns the Disconnect id.
KEYS.put("m_1a2303ede074", R.string.rs_m_1a2303ede074); SOURCE.put("Connect", R.string.rs_m_1a2303ede074);
KEYS.put("m_c3fc54aa5390", R.string.rs_m_c3fc54aa5390); SOURCE.put("Installation", R.string.rs_m_c3fc54aa5390);
KEYS.put("m_aa9e294ac5c7", R.string.rs_m_aa9e294ac5c7); SOURCE.put("Check installation", R.string.rs_m_aa9e294ac5c7);
KEYS.put("m_596df1c31c28", R.string.rs_m_596df1c31c28); SOURCE.put("Gateway health", R.string.rs_m_596df1c31c28);
KEYS.put("m_2762a0671924", R.string.rs_m_2762a0671924); SOURCE.put("VPN", R.string.rs_m_2762a0671924);
KEYS.put("m_437c820cd65f", R.string.rs_m_437c820cd65f); SOURCE.put("AdGuard", R.string.rs_m_437c820cd65f);
KEYS.put("m_d16948e73a68", R.string.rs_m_d16948e73a68); SOURCE.put("Not checked", R.string.rs_m_d16948e73a68);
KEYS.put("m_f4ccae29e1bb", R.string.rs_m_f4ccae29e1bb); SOURCE.put("Running", R.string.rs_m_f4ccae29e1bb);
KEYS.put("m_1a4f630ac1b6", R.string.rs_m_1a4f630ac1b6); SOURCE.put("Stopped", R.string.rs_m_1a4f630ac1b6);
KEYS.put("m_1caa323186a2", R.string.rs_m_1caa323186a2); SOURCE.put("Check the server to get its current status.", R.string.rs_m_1caa323186a2);
KEYS.put("m_a0044d866ea7", R.string.rs_m_a0044d866ea7); SOURCE.put("Last checked ", R.string.rs_m_a0044d866ea7);
KEYS.put("m_e09dacb8f4f6", R.string.rs_m_e09dacb8f4f6); SOURCE.put("Refresh server", R.string.rs_m_e09dacb8f4f6);
KEYS.put("m_9c86def6fdbd", R.string.rs_m_9c86def6fdbd); SOURCE.put("Steer this gateway", R.string.rs_m_9c86def6fdbd);
// The arrow, like the middle dots, dashes and curly quotes elsewhere, is a non-ASCII character
// written directly in the source. javac decodes these literals with the source encoding it is
// given. If that encoding differs from the one the file was saved in, the compiled keys become
// different strings and SOURCE lookups for them miss.
KEYS.put("m_b7d5deb211e3", R.string.rs_m_b7d5deb211e3); SOURCE.put("IKEv2 → AmneziaWG 3.1 · experimental", R.string.rs_m_b7d5deb211e3);
// This text ends with a space. The next one begins with the escape \n, so its stored key holds a
// real line-feed character. A caller's text must carry that same single line feed: a
// carriage-return plus line-feed pair, or a space in its place, gives a different key and a null
// result.
KEYS.put("m_c3fcf6c368a8", R.string.rs_m_c3fcf6c368a8); SOURCE.put("Entry: ", R.string.rs_m_c3fcf6c368a8);
KEYS.put("m_85232a56da2f", R.string.rs_m_85232a56da2f); SOURCE.put("\nExit: ", R.string.rs_m_85232a56da2f);
KEYS.put("m_9e74bac770dd", R.string.rs_m_9e74bac770dd); SOURCE.put("Install / resume / verify pair", R.string.rs_m_9e74bac770dd);
KEYS.put("m_c523ddd3ef87", R.string.rs_m_c523ddd3ef87); SOURCE.put("Pause client forwarding", R.string.rs_m_c523ddd3ef87);
KEYS.put("m_64ee6aaf76e8", R.string.rs_m_64ee6aaf76e8); SOURCE.put("Pause this route?", R.string.rs_m_64ee6aaf76e8);
KEYS.put("m_81767a73fad4", R.string.rs_m_81767a73fad4); SOURCE.put("Connected clients lose Internet access. SSH management stays available. Use Resume pair to verify and activate again.", R.string.rs_m_81767a73fad4);
KEYS.put("m_259db9d129f7", R.string.rs_m_259db9d129f7); SOURCE.put("Closing forwarding", R.string.rs_m_259db9d129f7);
KEYS.put("m_71c8f3b0958a", R.string.rs_m_71c8f3b0958a); SOURCE.put("Paused · client forwarding blocked", R.string.rs_m_71c8f3b0958a);
KEYS.put("m_0d255542247d", R.string.rs_m_0d255542247d); SOURCE.put("Exit SSH settings", R.string.rs_m_0d255542247d);
KEYS.put("m_18db8acac10c", R.string.rs_m_18db8acac10c); SOURCE.put("Install gateway on fresh VPS", R.string.rs_m_18db8acac10c);
KEYS.put("m_5213797728b4", R.string.rs_m_5213797728b4); SOURCE.put("Manage an existing gateway", R.string.rs_m_5213797728b4);
// The SOURCE key carries no placeholder, so the phrase is matched as it stands. Any text a caller
// builds by adding values to it will not equal the stored key and cannot be looked up directly.
KEYS.put("m_3f8a3f7502f6", R.string.rs_m_3f8a3f7502f6); SOURCE.put("Choose VPN login for this phone", R.string.rs_m_3f8a3f7502f6);
KEYS.put("m_a2f2594fa8f8", R.string.rs_m_a2f2594fa8f8); SOURCE.put("AdGuard controls", R.string.rs_m_a2f2594fa8f8);
KEYS.put("m_c99212c187b1", R.string.rs_m_c99212c187b1); SOURCE.put("Gateway settings", R.string.rs_m_c99212c187b1);
KEYS.put("m_6444098d8cae", R.string.rs_m_6444098d8cae); SOURCE.put("Reset gateway data", R.string.rs_m_6444098d8cae);
KEYS.put("m_90a68a3218ca", R.string.rs_m_90a68a3218ca); SOURCE.put("Reset both VPN nodes", R.string.rs_m_90a68a3218ca);
KEYS.put("m_23106087064a", R.string.rs_m_23106087064a); SOURCE.put("Swap entry and exit", R.string.rs_m_23106087064a);
KEYS.put("m_785617f369b6", R.string.rs_m_785617f369b6); SOURCE.put("Fresh nodes", R.string.rs_m_785617f369b6);
KEYS.put("m_c4ca75440238", R.string.rs_m_c4ca75440238); SOURCE.put("Reset both VPN nodes before swapping their roles.", R.string.rs_m_c4ca75440238);
KEYS.put("m_e1c5c23101c8", R.string.rs_m_e1c5c23101c8); SOURCE.put("Roles swapped. Install the fresh pair; custom VPN addresses now default to the new nodes.", R.string.rs_m_e1c5c23101c8);
KEYS.put("m_d65ed87db3d0", R.string.rs_m_d65ed87db3d0); SOURCE.put("Add another gateway", R.string.rs_m_d65ed87db3d0);
KEYS.put("m_a251ef44d017", R.string.rs_m_a251ef44d017); SOURCE.put("VPN profiles & advanced settings", R.string.rs_m_a251ef44d017);
KEYS.put("m_b23485460b1f", R.string.rs_m_b23485460b1f); SOURCE.put("Leave demo", R.string.rs_m_b23485460b1f);
KEYS.put("m_9d9fa448d275", R.string.rs_m_9d9fa448d275); SOURCE.put("Access with intent.", R.string.rs_m_9d9fa448d275);
KEYS.put("m_868f160c1398", R.string.rs_m_868f160c1398); SOURCE.put("Group people, label device logins, and share profiles.", R.string.rs_m_868f160c1398);
KEYS.put("m_250136b3421d", R.string.rs_m_250136b3421d); SOURCE.put("Add a gateway first.", R.string.rs_m_250136b3421d);
KEYS.put("m_94a120810b94", R.string.rs_m_94a120810b94); SOURCE.put("Add access", R.string.rs_m_94a120810b94);
KEYS.put("m_7632ee9ae358", R.string.rs_m_7632ee9ae358); SOURCE.put("No users loaded. Refresh a managed gateway to see access.", R.string.rs_m_7632ee9ae358);
// Leading space, then words, a middle dot and an all-caps time-zone label. Each of these
// characters takes part in equals, so the same phrase without the leading space, or with the label
// in lowercase, is not found.
KEYS.put("m_5f6abec48741", R.string.rs_m_5f6abec48741); SOURCE.put(" this month · UTC", R.string.rs_m_5f6abec48741);
KEYS.put("m_4fe3cb8ab47b", R.string.rs_m_4fe3cb8ab47b); SOURCE.put("Shared login", R.string.rs_m_4fe3cb8ab47b);
KEYS.put("m_35105b29f706", R.string.rs_m_35105b29f706); SOURCE.put(" online", R.string.rs_m_35105b29f706);
KEYS.put("m_a1794783aab7", R.string.rs_m_a1794783aab7); SOURCE.put("Offline", R.string.rs_m_a1794783aab7);
KEYS.put("m_d1f3b7c8d7b5", R.string.rs_m_d1f3b7c8d7b5); SOURCE.put("Manage ", R.string.rs_m_d1f3b7c8d7b5);
KEYS.put("m_c85ff1d72c8e", R.string.rs_m_c85ff1d72c8e); SOURCE.put("Monthly history is disabled. Live session counters remain available.", R.string.rs_m_c85ff1d72c8e);
KEYS.put("m_0df81b589318", R.string.rs_m_0df81b589318); SOURCE.put("Refresh access", R.string.rs_m_0df81b589318);
KEYS.put("m_1ca811a5e466", R.string.rs_m_1ca811a5e466); SOURCE.put("Every connection.", R.string.rs_m_1ca811a5e466);
KEYS.put("m_0cde831d7c1e", R.string.rs_m_0cde831d7c1e); SOURCE.put("Network endpoints and current session traffic.", R.string.rs_m_0cde831d7c1e);
KEYS.put("m_faf347f248bd", R.string.rs_m_faf347f248bd); SOURCE.put("Add a gateway to inspect connections.", R.string.rs_m_faf347f248bd);
KEYS.put("m_de54571e63eb", R.string.rs_m_de54571e63eb); SOURCE.put("Connection monitoring is unavailable. Refresh to try again.", R.string.rs_m_de54571e63eb);
// Exact matching also covers sentence-final punctuation. Several messages in this table differ
// from others only by a trailing period, question mark or ellipsis, and each of those is a
// separate key.
KEYS.put("m_a9fe2cf6dd7c", R.string.rs_m_a9fe2cf6dd7c); SOURCE.put("No active connections in the latest server snapshot.", R.string.rs_m_a9fe2cf6dd7c);
KEYS.put("m_d307f837ba42", R.string.rs_m_d307f837ba42); SOURCE.put("Connected for ", R.string.rs_m_d307f837ba42);
KEYS.put("m_c45fd21781f8", R.string.rs_m_c45fd21781f8); SOURCE.put(" · session ", R.string.rs_m_c45fd21781f8);
KEYS.put("m_d1e2115790bc", R.string.rs_m_d1e2115790bc); SOURCE.put("VPN address ", R.string.rs_m_d1e2115790bc);
KEYS.put("m_36fa80fb962e", R.string.rs_m_36fa80fb962e); SOURCE.put("Disconnect this session", R.string.rs_m_36fa80fb962e);
KEYS.put("m_11280678f412", R.string.rs_m_11280678f412); SOURCE.put("Disconnect session?", R.string.rs_m_11280678f412);
KEYS.put("m_02d733b4b734", R.string.rs_m_02d733b4b734); SOURCE.put("The user can reconnect while their login remains enabled.", R.string.rs_m_02d733b4b734);
KEYS.put("m_cad52835e0c2", R.string.rs_m_cad52835e0c2); SOURCE.put("Refresh connections", R.string.rs_m_cad52835e0c2);
KEYS.put("m_fb04832882cd", R.string.rs_m_fb04832882cd); SOURCE.put("Disable usage history", R.string.rs_m_fb04832882cd);
KEYS.put("m_efdfe7a4fd4f", R.string.rs_m_efdfe7a4fd4f); SOURCE.put("Enable usage history", R.string.rs_m_efdfe7a4fd4f);
KEYS.put("m_4ffa450f5500", R.string.rs_m_4ffa450f5500); SOURCE.put("Change usage history?", R.string.rs_m_4ffa450f5500);
KEYS.put("m_013181cbf9ed", R.string.rs_m_013181cbf9ed); SOURCE.put("History is stored on the VPS. Enabling starts collection; disabling keeps saved totals but stops new collection.", R.string.rs_m_013181cbf9ed);
KEYS.put("m_b6f601224a5e", R.string.rs_m_b6f601224a5e); SOURCE.put("Accounting has recorded a monitoring gap or counter reset. Totals are estimates.", R.string.rs_m_b6f601224a5e);
KEYS.put("m_3a4b27e47a15", R.string.rs_m_3a4b27e47a15); SOURCE.put("Endpoints can change between mobile data and Wi-Fi. They do not identify physical devices. Refresh shows the server's current observation.", R.string.rs_m_3a4b27e47a15);
// Very short fragments are keys too. This one is two characters, a letter and a space. A lookup of
// the letter alone is a different string and returns null, and the same holds for the
// two-character "m " entry near the end of the m_ block.
KEYS.put("m_17c76396f75d", R.string.rs_m_17c76396f75d); SOURCE.put("h ", R.string.rs_m_17c76396f75d);
KEYS.put("m_eae9ef1eb229", R.string.rs_m_eae9ef1eb229); SOURCE.put("File is too large", R.string.rs_m_eae9ef1eb229);
KEYS.put("m_c0d27fc72213", R.string.rs_m_c0d27fc72213); SOURCE.put("Updating ", R.string.rs_m_c0d27fc72213);
KEYS.put("m_cd126377cec9", R.string.rs_m_cd126377cec9); SOURCE.put("Checking ", R.string.rs_m_cd126377cec9);
// The text is written in date-pattern letters: MMM for an abbreviated month name, d for day of
// month, HH for a 24-hour hour and mm for minutes. It is stored and matched like any other
// sentence. Changing a single letter, such as hh for HH, produces a different key.
KEYS.put("m_dd97f8b69881", R.string.rs_m_dd97f8b69881); SOURCE.put("MMM d, HH:mm", R.string.rs_m_dd97f8b69881);
KEYS.put("m_cf3cd875ab2a", R.string.rs_m_cf3cd875ab2a); SOURCE.put("SSH works · ", R.string.rs_m_cf3cd875ab2a);
KEYS.put("m_86e5a27f2ed5", R.string.rs_m_86e5a27f2ed5); SOURCE.put(" · choose install or enrollment.", R.string.rs_m_86e5a27f2ed5);
KEYS.put("m_4763ccb5325d", R.string.rs_m_4763ccb5325d); SOURCE.put("Installation found on the VPS; reconnecting to its status.", R.string.rs_m_4763ccb5325d);
KEYS.put("m_541a3503dd4d", R.string.rs_m_541a3503dd4d); SOURCE.put("SSH identity changed", R.string.rs_m_541a3503dd4d);
// A Java \n\n escape puts two line-feed characters just before the final label, and the text ends
// with a colon and a space. Both line feeds and the trailing space are part of the key, so a
// caller must reproduce them exactly to reach this id.
KEYS.put("m_a91010cbe2f4", R.string.rs_m_a91010cbe2f4); SOURCE.put("Rookstride stopped before sending credentials. Verify a VPS replacement or key change with your provider.\n\nSaved: ", R.string.rs_m_a91010cbe2f4);
// This text begins with two line feeds. The ones that open the earlier "Saved" entry are in the
// middle of its string, not at the start. Each SOURCE key is whole and independent, so neither
// entry can be found by searching for the other's wording.
KEYS.put("m_d70334ad5096", R.string.rs_m_d70334ad5096); SOURCE.put("\n\nPresented: ", R.string.rs_m_d70334ad5096);
KEYS.put("m_274edaa80d18", R.string.rs_m_274edaa80d18); SOURCE.put("Verify your server", R.string.rs_m_274edaa80d18);
// The apostrophe in provider's is the ASCII character. Unlike the curly apostrophe elsewhere, it
// matches what a plain keyboard produces, but the lookup still needs the two leading line feeds
// and the rest of the text unchanged.
KEYS.put("m_4dd70b4a394b", R.string.rs_m_4dd70b4a394b); SOURCE.put("\n\nCompare this SSH fingerprint with your provider's console if available. Trust it only when it belongs to your server.", R.string.rs_m_4dd70b4a394b);
KEYS.put("m_19766ed6ccb2", R.string.rs_m_19766ed6ccb2); SOURCE.put("Cancel", R.string.rs_m_19766ed6ccb2);
KEYS.put("m_12af7ade0584", R.string.rs_m_12af7ade0584); SOURCE.put("Trust this server", R.string.rs_m_12af7ade0584);
KEYS.put("m_72a66fea01d4", R.string.rs_m_72a66fea01d4); SOURCE.put("Administrator password or key passphrase", R.string.rs_m_72a66fea01d4);
KEYS.put("m_36a06794be2f", R.string.rs_m_36a06794be2f); SOURCE.put("Remember securely on this phone", R.string.rs_m_36a06794be2f);
KEYS.put("m_64dbd25f2f7f", R.string.rs_m_64dbd25f2f7f); SOURCE.put("Administrator access", R.string.rs_m_64dbd25f2f7f);
KEYS.put("m_31fbef162594", R.string.rs_m_31fbef162594); SOURCE.put("Continue", R.string.rs_m_31fbef162594);
KEYS.put("m_e82ed607b8e1", R.string.rs_m_e82ed607b8e1); SOURCE.put("Saved data is locked; preserve it before clearing app storage.", R.string.rs_m_e82ed607b8e1);
KEYS.put("m_51b04389b8f9", R.string.rs_m_51b04389b8f9); SOURCE.put("Gateway name", R.string.rs_m_51b04389b8f9);
KEYS.put("m_83ff7fbdd3e2", R.string.rs_m_83ff7fbdd3e2); SOURCE.put("My gateway", R.string.rs_m_83ff7fbdd3e2);
KEYS.put("m_ac57a873daa5", R.string.rs_m_ac57a873daa5); SOURCE.put("VPS IPv4 address or hostname", R.string.rs_m_ac57a873daa5);
KEYS.put("m_9ffa7382ddaf", R.string.rs_m_9ffa7382ddaf); SOURCE.put("SSH port", R.string.rs_m_9ffa7382ddaf);
KEYS.put("m_42c06b99a3f9", R.string.rs_m_42c06b99a3f9); SOURCE.put("Administrator login", R.string.rs_m_42c06b99a3f9);
KEYS.put("m_e744947595c0", R.string.rs_m_e744947595c0); SOURCE.put("SSH password / key passphrase", R.string.rs_m_e744947595c0);
KEYS.put("m_49f8032385c8", R.string.rs_m_49f8032385c8); SOURCE.put("SSH private key (optional)", R.string.rs_m_49f8032385c8);
KEYS.put("m_2bb46ece301a", R.string.rs_m_2bb46ece301a); SOURCE.put("Choose SSH key file", R.string.rs_m_2bb46ece301a);
KEYS.put("m_49d178ef4264", R.string.rs_m_49d178ef4264); SOURCE.put("Remember credentials securely on this phone", R.string.rs_m_49d178ef4264);
KEYS.put("m_3b7e1d9f0df0", R.string.rs_m_3b7e1d9f0df0); SOURCE.put("Reset saved SSH identity", R.string.rs_m_3b7e1d9f0df0);
KEYS.put("m_9f92745b26de", R.string.rs_m_9f92745b26de); SOURCE.put("Reset SSH identity?", R.string.rs_m_9f92745b26de);
KEYS.put("m_946bcfef72e8", R.string.rs_m_946bcfef72e8); SOURCE.put("Do this after verifying the server was replaced or its SSH keys intentionally changed. The next connection will ask you to verify the new fingerprint.", R.string.rs_m_946bcfef72e8);
KEYS.put("m_54c855b30ce0", R.string.rs_m_54c855b30ce0); SOURCE.put("Add a gateway", R.string.rs_m_54c855b30ce0);
KEYS.put("m_1509f561f241", R.string.rs_m_1509f561f241); SOURCE.put("Save", R.string.rs_m_1509f561f241);
KEYS.put("m_a8d74ed7b18f", R.string.rs_m_a8d74ed7b18f); SOURCE.put("Remove saved gateway", R.string.rs_m_a8d74ed7b18f);
KEYS.put("m_1a37874f7454", R.string.rs_m_1a37874f7454); SOURCE.put("Remove from this phone?", R.string.rs_m_1a37874f7454);
KEYS.put("m_b87a83696a38", R.string.rs_m_b87a83696a38); SOURCE.put("This removes saved access from this app. The VPS and its users continue running.", R.string.rs_m_b87a83696a38);
// Comma-separated lists inside a sentence are part of the key as they stand. Reordering the listed
// items, or dropping the comma before "and", produces a different string that has no entry.
KEYS.put("m_7afdd78f61bd", R.string.rs_m_7afdd78f61bd); SOURCE.put("Check the name, address, port and administrator login.", R.string.rs_m_7afdd78f61bd);
KEYS.put("m_f49ca922c8b9", R.string.rs_m_f49ca922c8b9); SOURCE.put("Adds the management helper to a supported existing gateway. Enabling the monitoring interface may briefly restart the VPN; clients can reconnect.", R.string.rs_m_f49ca922c8b9);
KEYS.put("m_2789f09f81d0", R.string.rs_m_2789f09f81d0); SOURCE.put("Installs StrongSwan, AdGuard Home, DNS and firewall settings on a fresh Ubuntu 24.04 VPS. Existing VPN configurations are refused.", R.string.rs_m_2789f09f81d0);
KEYS.put("m_1559f0ad1625", R.string.rs_m_1559f0ad1625); SOURCE.put("Initial VPN login", R.string.rs_m_1559f0ad1625);
KEYS.put("m_1460227cf018", R.string.rs_m_1460227cf018); SOURCE.put("VPN password (16+ characters)", R.string.rs_m_1460227cf018);
KEYS.put("m_7afd11374e89", R.string.rs_m_7afd11374e89); SOURCE.put("Enable lightweight usage history", R.string.rs_m_7afd11374e89);
KEYS.put("m_89f8607ccb4d", R.string.rs_m_89f8607ccb4d); SOURCE.put("Manage existing gateway", R.string.rs_m_89f8607ccb4d);
KEYS.put("m_c97443e5c5a5", R.string.rs_m_c97443e5c5a5); SOURCE.put("Install your gateway", R.string.rs_m_c97443e5c5a5);
KEYS.put("m_8e95c80ba7f2", R.string.rs_m_8e95c80ba7f2); SOURCE.put("Enroll gateway", R.string.rs_m_8e95c80ba7f2);
KEYS.put("m_569ca49f4aaf", R.string.rs_m_569ca49f4aaf); SOURCE.put("Install", R.string.rs_m_569ca49f4aaf);
KEYS.put("m_97565c7dbdcd", R.string.rs_m_97565c7dbdcd); SOURCE.put("Use a valid login and a password of at least 16 characters.", R.string.rs_m_97565c7dbdcd);
KEYS.put("m_5846575f44dd", R.string.rs_m_5846575f44dd); SOURCE.put("Saved gateway data is locked.", R.string.rs_m_5846575f44dd);
KEYS.put("m_de9fc41ea621", R.string.rs_m_de9fc41ea621); SOURCE.put("IKEv2 → AmneziaWG 3.1", R.string.rs_m_de9fc41ea621);
KEYS.put("m_4de6641cfab2", R.string.rs_m_4de6641cfab2); SOURCE.put("Use two distinct fresh Ubuntu 24.04 nodes. Rookstride installs the exit first, keeps the entry blocked, then checks the second hop before activation. A matching kernel may require a reboot. This is an experimental installation mode.", R.string.rs_m_4de6641cfab2);
KEYS.put("m_f616e77125f8", R.string.rs_m_f616e77125f8); SOURCE.put("My two-hop gateway", R.string.rs_m_f616e77125f8);
KEYS.put("m_8d77c31f8212", R.string.rs_m_8d77c31f8212); SOURCE.put("Entry VPS address", R.string.rs_m_8d77c31f8212);
KEYS.put("m_396473f54710", R.string.rs_m_396473f54710); SOURCE.put("Entry SSH port", R.string.rs_m_396473f54710);
KEYS.put("m_71410e5ae05d", R.string.rs_m_71410e5ae05d); SOURCE.put("Entry administrator", R.string.rs_m_71410e5ae05d);
KEYS.put("m_94991dd44208", R.string.rs_m_94991dd44208); SOURCE.put("Entry SSH password / key passphrase", R.string.rs_m_94991dd44208);
KEYS.put("m_bc7d169193cf", R.string.rs_m_bc7d169193cf); SOURCE.put("Exit VPS address", R.string.rs_m_bc7d169193cf);
KEYS.put("m_7246a6a69373", R.string.rs_m_7246a6a69373); SOURCE.put("Exit SSH port", R.string.rs_m_7246a6a69373);
KEYS.put("m_a93109881e25", R.string.rs_m_a93109881e25); SOURCE.put("Exit administrator", R.string.rs_m_a93109881e25);
KEYS.put("m_b5f1c0af981f", R.string.rs_m_b5f1c0af981f); SOURCE.put("Exit SSH password / key passphrase", R.string.rs_m_b5f1c0af981f);
KEYS.put("m_09e11795978f", R.string.rs_m_09e11795978f); SOURCE.put("Advanced: SSH keys, addresses and ports", R.string.rs_m_09e11795978f);
KEYS.put("m_42d4d5f7c5ab", R.string.rs_m_42d4d5f7c5ab); SOURCE.put("Entry private key (optional)", R.string.rs_m_42d4d5f7c5ab);
KEYS.put("m_441f05b49aed", R.string.rs_m_441f05b49aed); SOURCE.put("Exit private key (optional)", R.string.rs_m_441f05b49aed);
KEYS.put("m_ca0d49da0603", R.string.rs_m_ca0d49da0603); SOURCE.put("Manage entry SSH through exit", R.string.rs_m_ca0d49da0603);
KEYS.put("m_1795b73a19e2", R.string.rs_m_1795b73a19e2); SOURCE.put("Manage exit SSH through entry", R.string.rs_m_1795b73a19e2);
KEYS.put("m_4efd38d785ad", R.string.rs_m_4efd38d785ad); SOURCE.put("Optional when your phone cannot reach one SSH endpoint. Both SSH identities stay pinned. This changes administration only; the VPN route stays the same.", R.string.rs_m_4efd38d785ad);
KEYS.put("m_7e0db16960aa", R.string.rs_m_7e0db16960aa); SOURCE.put("VPN hostname (defaults to entry address)", R.string.rs_m_7e0db16960aa);
KEYS.put("m_9b00f6ae3c9d", R.string.rs_m_9b00f6ae3c9d); SOURCE.put("Exit tunnel address (defaults to exit address)", R.string.rs_m_9b00f6ae3c9d);
KEYS.put("m_85bb92786867", R.string.rs_m_85bb92786867); SOURCE.put("Phone VPN port", R.string.rs_m_85bb92786867);
KEYS.put("m_6ba9eab6d470", R.string.rs_m_6ba9eab6d470); SOURCE.put("Exit AWG UDP port", R.string.rs_m_6ba9eab6d470);
KEYS.put("m_9cc9a662d708", R.string.rs_m_9cc9a662d708); SOURCE.put("Copy VPN password", R.string.rs_m_9cc9a662d708);
KEYS.put("m_d4c6727e2476", R.string.rs_m_d4c6727e2476); SOURCE.put("Remember passwords and keys securely on this phone", R.string.rs_m_d4c6727e2476);
KEYS.put("m_77369b2c622b", R.string.rs_m_77369b2c622b); SOURCE.put("Enable usage history on the entry", R.string.rs_m_77369b2c622b);
KEYS.put("m_ae25e2efd46b", R.string.rs_m_ae25e2efd46b); SOURCE.put("Install pair", R.string.rs_m_ae25e2efd46b);
KEYS.put("m_b23033151f07", R.string.rs_m_b23033151f07); SOURCE.put("Check both addresses, ports, logins and the VPN password.", R.string.rs_m_b23033151f07);
KEYS.put("m_03d163cb513a", R.string.rs_m_03d163cb513a); SOURCE.put("Entry and exit must be different nodes.", R.string.rs_m_03d163cb513a);
KEYS.put("m_4cdaba47de24", R.string.rs_m_4cdaba47de24); SOURCE.put(" · exit", R.string.rs_m_4cdaba47de24);
KEYS.put("m_d177cdc09a4e", R.string.rs_m_d177cdc09a4e); SOURCE.put("Not installed", R.string.rs_m_d177cdc09a4e);
KEYS.put("m_804042a18dcb", R.string.rs_m_804042a18dcb); SOURCE.put("Checking the entry", R.string.rs_m_804042a18dcb);
KEYS.put("m_5fde79ee1195", R.string.rs_m_5fde79ee1195); SOURCE.put("Checking the exit", R.string.rs_m_5fde79ee1195);
KEYS.put("m_5804f8b796ab", R.string.rs_m_5804f8b796ab); SOURCE.put("Both nodes checked", R.string.rs_m_5804f8b796ab);
KEYS.put("m_e1d104eb5b8c", R.string.rs_m_e1d104eb5b8c); SOURCE.put("Reviewing both VPN nodes", R.string.rs_m_e1d104eb5b8c);
KEYS.put("m_651a72b8d638", R.string.rs_m_651a72b8d638); SOURCE.put("This removes VPN accounts, certificates, tunnel keys, DNS data and usage history from both nodes. Connected clients lose access. Ubuntu, SSH and unrelated files stay installed. You can then install either role on either node.", R.string.rs_m_651a72b8d638);
KEYS.put("m_84d9fdac7d38", R.string.rs_m_84d9fdac7d38); SOURCE.put("Entry ", R.string.rs_m_84d9fdac7d38);
KEYS.put("m_3317042f1471", R.string.rs_m_3317042f1471); SOURCE.put("\n\nExit ", R.string.rs_m_3317042f1471);
KEYS.put("m_111dad01204c", R.string.rs_m_111dad01204c); SOURCE.put("Type DELETE PAIR to continue", R.string.rs_m_111dad01204c);
// This text differs from "Reset both VPN nodes" only by its final question mark. Both are present
// as separate keys with separate ids, so the question mark decides which resource a SOURCE lookup
// returns.
KEYS.put("m_a5c8cb31e5f7", R.string.rs_m_a5c8cb31e5f7); SOURCE.put("Reset both VPN nodes?", R.string.rs_m_a5c8cb31e5f7);
KEYS.put("m_0d46dbe98585", R.string.rs_m_0d46dbe98585); SOURCE.put("Delete pair data", R.string.rs_m_0d46dbe98585);
// The all-caps phrase on its own, and the longer texts that contain it ("Type DELETE PAIR", "Type
// DELETE PAIR to continue", "Type DELETE PAIR to confirm removal"), are four distinct keys. A
// lookup of one never returns another's id. Case also counts, so delete pair in lowercase matches
// none of them.
KEYS.put("m_07fa86b441b6", R.string.rs_m_07fa86b441b6); SOURCE.put("DELETE PAIR", R.string.rs_m_07fa86b441b6);
KEYS.put("m_fcc7a7a04e7c", R.string.rs_m_fcc7a7a04e7c); SOURCE.put("Type DELETE PAIR", R.string.rs_m_fcc7a7a04e7c);
KEYS.put("m_f63ce603e027", R.string.rs_m_f63ce603e027); SOURCE.put("Removing pair data", R.string.rs_m_f63ce603e027);
KEYS.put("m_5e6232bf7e72", R.string.rs_m_5e6232bf7e72); SOURCE.put("Fresh nodes · ready to install", R.string.rs_m_5e6232bf7e72);
KEYS.put("m_c22d89d6575c", R.string.rs_m_c22d89d6575c); SOURCE.put("Both nodes reset. Ubuntu and SSH retained.", R.string.rs_m_c22d89d6575c);
KEYS.put("m_22ea0a0f7b19", R.string.rs_m_22ea0a0f7b19); SOURCE.put("Reset stopped. Review again to finish the remaining owned node.", R.string.rs_m_22ea0a0f7b19);
KEYS.put("m_55f4e5f4c047", R.string.rs_m_55f4e5f4c047); SOURCE.put("Reviewing reset", R.string.rs_m_55f4e5f4c047);
// The sentence here ends with "from " and a trailing space. The next entry starts with a period
// and a space. They are stored as two unrelated keys, so a caller looks each one up separately,
// and the joined sentence is not present as a key at all.
KEYS.put("m_ed190e2bd95a", R.string.rs_m_ed190e2bd95a); SOURCE.put("This permanently removes VPN accounts, certificates, AdGuard settings and usage history from ", R.string.rs_m_ed190e2bd95a);
KEYS.put("m_115cb32db3f2", R.string.rs_m_115cb32db3f2); SOURCE.put(". Connected users lose access. Ubuntu, SSH and installed package binaries remain.", R.string.rs_m_115cb32db3f2);
KEYS.put("m_cf6d39ff1115", R.string.rs_m_cf6d39ff1115); SOURCE.put("Managed paths:\n", R.string.rs_m_cf6d39ff1115);
KEYS.put("m_b30f5334f360", R.string.rs_m_b30f5334f360); SOURCE.put("Type DELETE VPN to continue", R.string.rs_m_b30f5334f360);
KEYS.put("m_7021bd4b7276", R.string.rs_m_7021bd4b7276); SOURCE.put("Reset ", R.string.rs_m_7021bd4b7276);
KEYS.put("m_7cb9d13bae9d", R.string.rs_m_7cb9d13bae9d); SOURCE.put("Delete gateway data", R.string.rs_m_7cb9d13bae9d);
// As with the pair phrase, the all-caps phrase and the "Type ..." texts built around it are
// separate entries. Only the exact string, in capitals with one space between the words, returns
// this id.
KEYS.put("m_4f64137e6aa3", R.string.rs_m_4f64137e6aa3); SOURCE.put("DELETE VPN", R.string.rs_m_4f64137e6aa3);
KEYS.put("m_d267baa4ed15", R.string.rs_m_d267baa4ed15); SOURCE.put("Type DELETE VPN", R.string.rs_m_d267baa4ed15);
KEYS.put("m_bb5217b3c9c2", R.string.rs_m_bb5217b3c9c2); SOURCE.put("Removing gateway data", R.string.rs_m_bb5217b3c9c2);
KEYS.put("m_6007db63e18e", R.string.rs_m_6007db63e18e); SOURCE.put("Person", R.string.rs_m_6007db63e18e);
KEYS.put("m_e4659bf2eb83", R.string.rs_m_e4659bf2eb83); SOURCE.put("Device label", R.string.rs_m_e4659bf2eb83);
KEYS.put("m_63dceb8800b2", R.string.rs_m_63dceb8800b2); SOURCE.put("Phone", R.string.rs_m_63dceb8800b2);
KEYS.put("m_84ccec275447", R.string.rs_m_84ccec275447); SOURCE.put("VPN login", R.string.rs_m_84ccec275447);
KEYS.put("m_e7cf3ef4f17c", R.string.rs_m_e7cf3ef4f17c); SOURCE.put("Password", R.string.rs_m_e7cf3ef4f17c);
KEYS.put("m_06d2e9b38a62", R.string.rs_m_06d2e9b38a62); SOURCE.put("Shared login for several devices", R.string.rs_m_06d2e9b38a62);
KEYS.put("m_4759498ac2a7", R.string.rs_m_4759498ac2a7); SOURCE.put("Create", R.string.rs_m_4759498ac2a7);
KEYS.put("m_029317284cb8", R.string.rs_m_029317284cb8); SOURCE.put("Enter a person, device label, valid login and a 16+ character password.", R.string.rs_m_029317284cb8);
KEYS.put("m_e461aa896555", R.string.rs_m_e461aa896555); SOURCE.put("Access created", R.string.rs_m_e461aa896555);
// The label ends with a colon and a space. The next text starts with a \n line feed before its own
// label, and the one after that starts with two line feeds. Each keeps its edge characters in the
// key, so trimming or rejoining them breaks the lookups.
KEYS.put("m_01b235adcc66", R.string.rs_m_01b235adcc66); SOURCE.put("Login: ", R.string.rs_m_01b235adcc66);
KEYS.put("m_ef04b247206f", R.string.rs_m_ef04b247206f); SOURCE.put("\nPassword: ", R.string.rs_m_ef04b247206f);
KEYS.put("m_44b637ef941b", R.string.rs_m_44b637ef941b); SOURCE.put("\n\nSave the password now; it is not returned by the user list. Share the profile and password through a trusted channel.", R.string.rs_m_44b637ef941b);
KEYS.put("m_11a6767d5674", R.string.rs_m_11a6767d5674); SOURCE.put("Done", R.string.rs_m_11a6767d5674);
KEYS.put("m_e8cd8b5d57c9", R.string.rs_m_e8cd8b5d57c9); SOURCE.put("Copy password", R.string.rs_m_e8cd8b5d57c9);
KEYS.put("m_d7da6f116894", R.string.rs_m_d7da6f116894); SOURCE.put("VPN password", R.string.rs_m_d7da6f116894);
KEYS.put("m_c1ec9b62b07f", R.string.rs_m_c1ec9b62b07f); SOURCE.put("Password copied", R.string.rs_m_c1ec9b62b07f);
KEYS.put("m_479f354ade1e", R.string.rs_m_479f354ade1e); SOURCE.put("Share StrongSwan profile", R.string.rs_m_479f354ade1e);
KEYS.put("m_a1c774e2dad0", R.string.rs_m_a1c774e2dad0); SOURCE.put("Use on this phone", R.string.rs_m_a1c774e2dad0);
KEYS.put("m_3f9c991f63a9", R.string.rs_m_3f9c991f63a9); SOURCE.put("Change password", R.string.rs_m_3f9c991f63a9);
KEYS.put("m_f93816531c41", R.string.rs_m_f93816531c41); SOURCE.put("Revoke this login", R.string.rs_m_f93816531c41);
KEYS.put("m_3dd9df4441fb", R.string.rs_m_3dd9df4441fb); SOURCE.put("New password", R.string.rs_m_3dd9df4441fb);
KEYS.put("m_c1c1009d3f37", R.string.rs_m_c1c1009d3f37); SOURCE.put("Update", R.string.rs_m_c1c1009d3f37);
KEYS.put("m_8da69e192731", R.string.rs_m_8da69e192731); SOURCE.put("Revoke ", R.string.rs_m_8da69e192731);
KEYS.put("m_6b94b4575121", R.string.rs_m_6b94b4575121); SOURCE.put("New logins will be denied and current sessions for this login will be disconnected. Other devices sharing it lose access too.", R.string.rs_m_6b94b4575121);
KEYS.put("m_db8d413ea2a3", R.string.rs_m_db8d413ea2a3); SOURCE.put("Login revoked", R.string.rs_m_db8d413ea2a3);
KEYS.put("m_59acbda62931", R.string.rs_m_59acbda62931); SOURCE.put("VPN on this phone", R.string.rs_m_59acbda62931);
KEYS.put("m_f7ebc9a2908e", R.string.rs_m_f7ebc9a2908e); SOURCE.put("Get profile", R.string.rs_m_f7ebc9a2908e);
KEYS.put("m_f14295703077", R.string.rs_m_f14295703077); SOURCE.put("Enter a valid VPN login.", R.string.rs_m_f14295703077);
// This text is the standard certificate type name accepted by
// java.security.cert.CertificateFactory.getInstance. Here it is only another SOURCE key mapped to
// a resource id, matched exactly, including the period.
KEYS.put("m_4f05468a5e90", R.string.rs_m_4f05468a5e90); SOURCE.put("X.509", R.string.rs_m_4f05468a5e90);
// An identifier-style text with no spaces. It is matched like prose, so case and spelling must
// agree exactly with the stored string, or get returns null.
KEYS.put("m_45e920fe1747", R.string.rs_m_45e920fe1747); SOURCE.put("LocalCertificateStore", R.string.rs_m_45e920fe1747);
KEYS.put("m_3e5aa5148d24", R.string.rs_m_3e5aa5148d24); SOURCE.put("Could not store the server certificate", R.string.rs_m_3e5aa5148d24);
KEYS.put("m_9cc2d2a302cc", R.string.rs_m_9cc2d2a302cc); SOURCE.put("Connect as ", R.string.rs_m_9cc2d2a302cc);
KEYS.put("m_dc84aafe2658", R.string.rs_m_dc84aafe2658); SOURCE.put("Share VPN profile", R.string.rs_m_dc84aafe2658);
KEYS.put("m_c0babbef2c10", R.string.rs_m_c0babbef2c10); SOURCE.put("AdGuard Home", R.string.rs_m_c0babbef2c10);
KEYS.put("m_53cb3ef575f0", R.string.rs_m_53cb3ef575f0); SOURCE.put(" blocked / ", R.string.rs_m_53cb3ef575f0);
// Opens with a space and has a \n\n escape in the middle, so the key spans two paragraphs with two
// line feeds between them. Every character in both paragraphs takes part in equals, so an edit to
// either paragraph means a miss for callers still passing the old text.
KEYS.put("m_dc36e9959599", R.string.rs_m_dc36e9959599); SOURCE.put(" DNS requests\n\nStrong and Strict can block domains that a site needs. DNS filtering cannot reliably remove YouTube video ads.", R.string.rs_m_dc36e9959599);
KEYS.put("m_968c8ba3a67e", R.string.rs_m_968c8ba3a67e); SOURCE.put("Standard · AdGuard DNS filter", R.string.rs_m_968c8ba3a67e);
KEYS.put("m_93f9bc1a07cd", R.string.rs_m_93f9bc1a07cd); SOURCE.put("Strong · HaGeZi Pro", R.string.rs_m_93f9bc1a07cd);
KEYS.put("m_589352238296", R.string.rs_m_589352238296); SOURCE.put("Strict · HaGeZi Pro++", R.string.rs_m_589352238296);
KEYS.put("m_2ffd8e84d901", R.string.rs_m_2ffd8e84d901); SOURCE.put("Change filtering?", R.string.rs_m_2ffd8e84d901);
KEYS.put("m_e77850d856a0", R.string.rs_m_e77850d856a0); SOURCE.put("Compare website access afterward. You can return to Standard if a required domain is blocked.", R.string.rs_m_e77850d856a0);
KEYS.put("m_032134340fe6", R.string.rs_m_032134340fe6); SOURCE.put("Filtering level updated", R.string.rs_m_032134340fe6);
// The \n here sits inside the text, splitting a short heading into two lines. The same heading
// written with a space instead of the line feed is a different key and has no entry.
KEYS.put("m_fe4878aa44aa", R.string.rs_m_fe4878aa44aa); SOURCE.put("Your server.\nYour route.", R.string.rs_m_fe4878aa44aa);
KEYS.put("m_a1c030800178", R.string.rs_m_a1c030800178); SOURCE.put("Build once.\nShare with intent.", R.string.rs_m_a1c030800178);
KEYS.put("m_80088155b9a9", R.string.rs_m_80088155b9a9); SOURCE.put("Know your\nprotection.", R.string.rs_m_80088155b9a9);
KEYS.put("m_99b277f84062", R.string.rs_m_99b277f84062); SOURCE.put("Add a fresh Ubuntu VPS using its SSH login. Rookstride installs the VPN and helps you manage it from your phone.", R.string.rs_m_99b277f84062);
KEYS.put("m_b57526d3d1bd", R.string.rs_m_b57526d3d1bd); SOURCE.put("Keep administrator access on your phone. Give others VPN profiles for the official StrongSwan app. Label separate device logins when you want individual usage and revocation.", R.string.rs_m_b57526d3d1bd);
KEYS.put("m_1413193daa16", R.string.rs_m_1413193daa16); SOURCE.put("The VPN protects traffic to your VPS and changes the exit IP. AdGuard blocks DNS names; it cannot remove every ad. Check IP, DNS and IPv6 on each actual device.", R.string.rs_m_1413193daa16);
KEYS.put("m_adaaca66e9ad", R.string.rs_m_adaaca66e9ad); SOURCE.put("0%d / 03", R.string.rs_m_adaaca66e9ad);
KEYS.put("m_61e8d44ad423", R.string.rs_m_61e8d44ad423); SOURCE.put("Get started", R.string.rs_m_61e8d44ad423);
KEYS.put("m_6775014c7544", R.string.rs_m_6775014c7544); SOURCE.put("Rook's gateway", R.string.rs_m_6775014c7544);
// The sample labels here (a person, a device, a group) are stored and matched like any UI text.
// They get ids and entries in both maps on the same terms as the other m_ lines.
KEYS.put("m_db74c940d447", R.string.rs_m_db74c940d447); SOURCE.put("Alex", R.string.rs_m_db74c940d447);
KEYS.put("m_15af50a07d8a", R.string.rs_m_15af50a07d8a); SOURCE.put("Laptop", R.string.rs_m_15af50a07d8a);
KEYS.put("m_bd2d677b2ed4", R.string.rs_m_bd2d677b2ed4); SOURCE.put("Family", R.string.rs_m_bd2d677b2ed4);
KEYS.put("m_c4272c30c83b", R.string.rs_m_c4272c30c83b); SOURCE.put("Sample snapshot", R.string.rs_m_c4272c30c83b);
KEYS.put("m_ea749af71298", R.string.rs_m_ea749af71298); SOURCE.put("Reset requires two distinct nodes", R.string.rs_m_ea749af71298);
KEYS.put("m_699c2b7ccf2c", R.string.rs_m_699c2b7ccf2c); SOURCE.put("Type DELETE PAIR to confirm removal", R.string.rs_m_699c2b7ccf2c);
KEYS.put("m_543e6d217e1c", R.string.rs_m_543e6d217e1c); SOURCE.put("Closing and removing the entry VPN", R.string.rs_m_543e6d217e1c);
KEYS.put("m_ce0e502cdba2", R.string.rs_m_ce0e502cdba2); SOURCE.put("Removing the exit VPN and DNS data", R.string.rs_m_ce0e502cdba2);
KEYS.put("m_354a984532b9", R.string.rs_m_354a984532b9); SOURCE.put("An installation is already running", R.string.rs_m_354a984532b9);
KEYS.put("m_0698e37a2288", R.string.rs_m_0698e37a2288); SOURCE.put("Gateway installation", R.string.rs_m_0698e37a2288);
KEYS.put("m_5cbbd9c3ac2e", R.string.rs_m_5cbbd9c3ac2e); SOURCE.put("Ready · IPv4 exit ", R.string.rs_m_5cbbd9c3ac2e);
KEYS.put("m_3d38c01cc3cd", R.string.rs_m_3d38c01cc3cd); SOURCE.put("Installation checks passed", R.string.rs_m_3d38c01cc3cd);
KEYS.put("m_7bf15cde10f5", R.string.rs_m_7bf15cde10f5); SOURCE.put("Checking the pinned SSH identity", R.string.rs_m_7bf15cde10f5);
KEYS.put("m_ace57d853b21", R.string.rs_m_ace57d853b21); SOURCE.put("Sending the reviewed installer", R.string.rs_m_ace57d853b21);
KEYS.put("m_2c211f2727b7", R.string.rs_m_2c211f2727b7); SOURCE.put("The server job may still be running. Check and resume its recorded job; do not install again.", R.string.rs_m_2c211f2727b7);
KEYS.put("m_b4d0dddee59b", R.string.rs_m_b4d0dddee59b); SOURCE.put("Reading gateway health", R.string.rs_m_b4d0dddee59b);
KEYS.put("m_f9ff9eee6770", R.string.rs_m_f9ff9eee6770); SOURCE.put("Could not save local progress. Server jobs continue; inspect before resuming.", R.string.rs_m_f9ff9eee6770);
KEYS.put("m_127da57bbcf3", R.string.rs_m_127da57bbcf3); SOURCE.put("Rookstride gateway installation", R.string.rs_m_127da57bbcf3);
KEYS.put("m_6fb2bf2b509e", R.string.rs_m_6fb2bf2b509e); SOURCE.put("Open to view progress", R.string.rs_m_6fb2bf2b509e);
KEYS.put("m_a9f19e34c9de", R.string.rs_m_a9f19e34c9de); SOURCE.put("Rookstride · ", R.string.rs_m_a9f19e34c9de);
KEYS.put("m_7b610715d8af", R.string.rs_m_7b610715d8af); SOURCE.put(" checkpoints", R.string.rs_m_7b610715d8af);
KEYS.put("m_acf10c0cc337", R.string.rs_m_acf10c0cc337); SOURCE.put("Verify SSH identity to continue", R.string.rs_m_acf10c0cc337);
KEYS.put("m_3172f375f1e9", R.string.rs_m_3172f375f1e9); SOURCE.put("Check the recorded server job before resuming", R.string.rs_m_3172f375f1e9);
KEYS.put("m_b6ed598ef439", R.string.rs_m_b6ed598ef439); SOURCE.put("Android ended background polling. Detached VPS jobs continue. Reopen and resume the recorded installation.", R.string.rs_m_b6ed598ef439);
// Three messages about polling ending share most of their wording (this one, the one before it,
// and an earlier one). Each has its own m_ key and id, and SOURCE keeps them apart only by their
// full text.
KEYS.put("m_1b18a4622123", R.string.rs_m_1b18a4622123); SOURCE.put("Phone polling ended. Detached VPS jobs may continue; reopen and check the recorded job.", R.string.rs_m_1b18a4622123);
KEYS.put("m_8c1df4af3302", R.string.rs_m_8c1df4af3302); SOURCE.put(" needs a reboot to load its matching kernel. Then resume this pair.", R.string.rs_m_8c1df4af3302);
KEYS.put("m_90b5c51fda57", R.string.rs_m_90b5c51fda57); SOURCE.put("Invalid installer bundle path", R.string.rs_m_90b5c51fda57);
KEYS.put("m_7074239ee800", R.string.rs_m_7074239ee800); SOURCE.put("Installer bundle too large", R.string.rs_m_7074239ee800);
KEYS.put("m_49d3c3ec82e3", R.string.rs_m_49d3c3ec82e3); SOURCE.put("Duplicate installer file", R.string.rs_m_49d3c3ec82e3);
KEYS.put("m_7c4af28b6d33", R.string.rs_m_7c4af28b6d33); SOURCE.put("Empty installer bundle", R.string.rs_m_7c4af28b6d33);
KEYS.put("m_d304e7b45a2a", R.string.rs_m_d304e7b45a2a); SOURCE.put("This is not a two-server gateway", R.string.rs_m_d304e7b45a2a);
KEYS.put("m_b1642ee58b37", R.string.rs_m_b1642ee58b37); SOURCE.put("Invalid pair identifier", R.string.rs_m_b1642ee58b37);
KEYS.put("m_05eb3cf5d0a0", R.string.rs_m_05eb3cf5d0a0); SOURCE.put("Invalid VPN or exit address", R.string.rs_m_05eb3cf5d0a0);
KEYS.put("m_b3a385f2d13e", R.string.rs_m_b3a385f2d13e); SOURCE.put("The server job is still running. Reopen this pair to check and resume.", R.string.rs_m_b3a385f2d13e);
KEYS.put("m_5b6e5965772c", R.string.rs_m_5b6e5965772c); SOURCE.put("Add both servers first", R.string.rs_m_5b6e5965772c);
KEYS.put("m_5fb5c0685c55", R.string.rs_m_5fb5c0685c55); SOURCE.put("Checking both pinned SSH identities", R.string.rs_m_5fb5c0685c55);
KEYS.put("m_46840b950349", R.string.rs_m_46840b950349); SOURCE.put("Entry and exit must be distinct machines; aliases of the same VPS are refused.", R.string.rs_m_46840b950349);
KEYS.put("m_5f2d3e4203fc", R.string.rs_m_5f2d3e4203fc); SOURCE.put("Use Ubuntu 24.04 on both nodes", R.string.rs_m_5f2d3e4203fc);
KEYS.put("m_5c678fc56a84", R.string.rs_m_5c678fc56a84); SOURCE.put("This pair uses another installer version. An explicit pair upgrade is required; resume will not replace it.", R.string.rs_m_5c678fc56a84);
// Each stage label here has an imperative counterpart a few entries below, for example "Preparing
// the entry VPN" and "Prepare entry VPN". The two forms are distinct keys with distinct ids, and a
// lookup by one never returns the other.
KEYS.put("m_4c34841055ec", R.string.rs_m_4c34841055ec); SOURCE.put("Preparing the exit VPN and private DNS", R.string.rs_m_4c34841055ec);
KEYS.put("m_6f41d908cf3c", R.string.rs_m_6f41d908cf3c); SOURCE.put("Preparing the entry VPN", R.string.rs_m_6f41d908cf3c);
KEYS.put("m_b4d4237a3a69", R.string.rs_m_b4d4237a3a69); SOURCE.put("Joining the exit bridge", R.string.rs_m_b4d4237a3a69);
KEYS.put("m_b08bcf988a04", R.string.rs_m_b08bcf988a04); SOURCE.put("Joining the entry bridge", R.string.rs_m_b08bcf988a04);
KEYS.put("m_b77367eb3d34", R.string.rs_m_b77367eb3d34); SOURCE.put("Checking the complete server route", R.string.rs_m_b77367eb3d34);
KEYS.put("m_a91e00a95a13", R.string.rs_m_a91e00a95a13); SOURCE.put("Opening client forwarding", R.string.rs_m_a91e00a95a13);
KEYS.put("m_defc507b7188", R.string.rs_m_defc507b7188); SOURCE.put("Reading both gateway health reports", R.string.rs_m_defc507b7188);
KEYS.put("m_00051b033853", R.string.rs_m_00051b033853); SOURCE.put("Verify both identities", R.string.rs_m_00051b033853);
KEYS.put("m_97493f3ec17e", R.string.rs_m_97493f3ec17e); SOURCE.put("Prepare exit VPN and DNS", R.string.rs_m_97493f3ec17e);
KEYS.put("m_986b05bd7e68", R.string.rs_m_986b05bd7e68); SOURCE.put("Prepare entry VPN", R.string.rs_m_986b05bd7e68);
KEYS.put("m_c93a63800087", R.string.rs_m_c93a63800087); SOURCE.put("Join the exit bridge", R.string.rs_m_c93a63800087);
KEYS.put("m_cc47b0bb9162", R.string.rs_m_cc47b0bb9162); SOURCE.put("Join the entry bridge", R.string.rs_m_cc47b0bb9162);
KEYS.put("m_fa60dc32dc1c", R.string.rs_m_fa60dc32dc1c); SOURCE.put("Check the complete server route", R.string.rs_m_fa60dc32dc1c);
KEYS.put("m_42d7ba3e2dad", R.string.rs_m_42d7ba3e2dad); SOURCE.put("Open client forwarding", R.string.rs_m_42d7ba3e2dad);
KEYS.put("m_f189d74bc436", R.string.rs_m_f189d74bc436); SOURCE.put("Read both gateway health reports", R.string.rs_m_f189d74bc436);
KEYS.put("m_a10f32dd97d5", R.string.rs_m_a10f32dd97d5); SOURCE.put("Verify server identity", R.string.rs_m_a10f32dd97d5);
KEYS.put("m_a05f5b078fcb", R.string.rs_m_a05f5b078fcb); SOURCE.put("Send the reviewed installer", R.string.rs_m_a05f5b078fcb);
KEYS.put("m_dab74f2d3c26", R.string.rs_m_dab74f2d3c26); SOURCE.put("Install VPN and private DNS", R.string.rs_m_dab74f2d3c26);
KEYS.put("m_5f35d520cb5d", R.string.rs_m_5f35d520cb5d); SOURCE.put("Add management and usage history", R.string.rs_m_5f35d520cb5d);
KEYS.put("m_0f9e20b21dfb", R.string.rs_m_0f9e20b21dfb); SOURCE.put("Read gateway health", R.string.rs_m_0f9e20b21dfb);
KEYS.put("m_34768514c482", R.string.rs_m_34768514c482); SOURCE.put("Send the management helper", R.string.rs_m_34768514c482);
KEYS.put("m_e2e15a6a610b", R.string.rs_m_e2e15a6a610b); SOURCE.put("Enroll management and usage history", R.string.rs_m_e2e15a6a610b);
// Short one-word texts such as Starting coexist with longer texts that begin with the same word,
// such as "Starting installation" in the final block. Exact matching keeps every one of them
// separate.
KEYS.put("m_aeed4d26bb5f", R.string.rs_m_aeed4d26bb5f); SOURCE.put("Starting", R.string.rs_m_aeed4d26bb5f);
KEYS.put("m_1e62fc8e4729", R.string.rs_m_1e62fc8e4729); SOURCE.put("Server checks passed. Test the VPN on your actual phone.", R.string.rs_m_1e62fc8e4729);
KEYS.put("m_d006d9b77231", R.string.rs_m_d006d9b77231); SOURCE.put(" checkpoints remaining", R.string.rs_m_d006d9b77231);
KEYS.put("m_14c4e32414d7", R.string.rs_m_14c4e32414d7); SOURCE.put("Setup finished", R.string.rs_m_14c4e32414d7);
KEYS.put("m_b84b20a4c592", R.string.rs_m_b84b20a4c592); SOURCE.put("Time estimate paused until you resume", R.string.rs_m_b84b20a4c592);
// This entry and the next three are fragments with edge spaces: a phrase ending in "about ",
// another starting with " min", "Elapsed " and "m ". Each is a full key on its own, and none of
// the numbers that might sit between them are part of any key.
KEYS.put("m_733f39479f3c", R.string.rs_m_733f39479f3c); SOURCE.put("Planning range: about ", R.string.rs_m_733f39479f3c);
KEYS.put("m_eeecaec26709", R.string.rs_m_eeecaec26709); SOURCE.put(" min for remaining stages", R.string.rs_m_eeecaec26709);
KEYS.put("m_5eae373fa862", R.string.rs_m_5eae373fa862); SOURCE.put("Elapsed ", R.string.rs_m_5eae373fa862);
// The text "m " is two characters, a lowercase letter and a space. It has nothing to do with the
// m_ key prefix, which lives in KEYS, while this text is a SOURCE key.
KEYS.put("m_fc96c4c0f5e0", R.string.rs_m_fc96c4c0f5e0); SOURCE.put("m ", R.string.rs_m_fc96c4c0f5e0);
// From here the keys are dotted names, and only KEYS receives them. SOURCE has no English text for
// these entries, so no SOURCE lookup can reach their ids. The resource name is rs_ plus the key
// with each dot replaced by an underscore: language.english_docs becomes
// R.string.rs_language_english_docs.
KEYS.put("language.label", R.string.rs_language_label);
KEYS.put("language.system", R.string.rs_language_system);
KEYS.put("language.change", R.string.rs_language_change);
KEYS.put("language.english_docs", R.string.rs_language_english_docs);
KEYS.put("language.stories_english", R.string.rs_language_stories_english);
KEYS.put("language.browser_hint", R.string.rs_language_browser_hint);
KEYS.put("language.open", R.string.rs_language_open);
KEYS.put("language.keep", R.string.rs_language_keep);
KEYS.put("language.fallback", R.string.rs_language_fallback);
// The nav., common., home. and similar prefixes are just characters in the key. HashMap keeps no
// grouping and no order, so finding every nav entry takes a pass over KEYS.keySet testing each key
// with startsWith. There is no cheaper range lookup.
KEYS.put("nav.start", R.string.rs_nav_start);
KEYS.put("nav.architecture", R.string.rs_nav_architecture);
KEYS.put("nav.routes", R.string.rs_nav_routes);
KEYS.put("nav.plans", R.string.rs_nav_plans);
KEYS.put("nav.source", R.string.rs_nav_source);
KEYS.put("nav.worlds", R.string.rs_nav_worlds);
KEYS.put("nav.download", R.string.rs_nav_download);
KEYS.put("nav.home", R.string.rs_nav_home);
KEYS.put("nav.menu", R.string.rs_nav_menu);
KEYS.put("nav.skip", R.string.rs_nav_skip);
KEYS.put("common.read_english", R.string.rs_common_read_english);
KEYS.put("common.github", R.string.rs_common_github);
KEYS.put("common.begin", R.string.rs_common_begin);
KEYS.put("common.download", R.string.rs_common_download);
KEYS.put("common.source", R.string.rs_common_source);
KEYS.put("common.release", R.string.rs_common_release);
KEYS.put("common.back", R.string.rs_common_back);
KEYS.put("common.alpha", R.string.rs_common_alpha);
KEYS.put("common.choice", R.string.rs_common_choice);
KEYS.put("common.free", R.string.rs_common_free);
KEYS.put("common.scope", R.string.rs_common_scope);
KEYS.put("common.media", R.string.rs_common_media);
KEYS.put("common.not_available", R.string.rs_common_not_available);
KEYS.put("common.available", R.string.rs_common_available);
KEYS.put("common.version", R.string.rs_common_version);
KEYS.put("common.site_note", R.string.rs_common_site_note);
// Numbered keys such as home.step1 through home.step4 are independent strings. Nothing in this
// block checks that a numbered series is complete or continuous, so removing one put leaves a gap
// that only a null from get would reveal.
KEYS.put("home.eyebrow", R.string.rs_home_eyebrow);
KEYS.put("home.heading", R.string.rs_home_heading);
KEYS.put("home.intro", R.string.rs_home_intro);
KEYS.put("home.copy", R.string.rs_home_copy);
KEYS.put("home.steps_heading", R.string.rs_home_steps_heading);
KEYS.put("home.step1", R.string.rs_home_step1);
KEYS.put("home.step1_copy", R.string.rs_home_step1_copy);
KEYS.put("home.step2", R.string.rs_home_step2);
KEYS.put("home.step2_copy", R.string.rs_home_step2_copy);
KEYS.put("home.step3", R.string.rs_home_step3);
KEYS.put("home.step3_copy", R.string.rs_home_step3_copy);
KEYS.put("home.step4", R.string.rs_home_step4);
KEYS.put("home.step4_copy", R.string.rs_home_step4_copy);
KEYS.put("home.language_heading", R.string.rs_home_language_heading);
KEYS.put("home.language_copy", R.string.rs_home_language_copy);
// Paired keys such as start.add and start.add_copy also stand alone. Each has its own resource id,
// and a caller that fetches both makes two separate lookups, either of which can miss without
// affecting the other.
KEYS.put("start.title", R.string.rs_start_title);
KEYS.put("start.intro", R.string.rs_start_intro);
KEYS.put("start.need_title", R.string.rs_start_need_title);
KEYS.put("start.need1", R.string.rs_start_need1);
KEYS.put("start.need2", R.string.rs_start_need2);
KEYS.put("start.need3", R.string.rs_start_need3);
KEYS.put("start.need4", R.string.rs_start_need4);
KEYS.put("start.download", R.string.rs_start_download);
KEYS.put("start.download_copy", R.string.rs_start_download_copy);
KEYS.put("start.add", R.string.rs_start_add);
KEYS.put("start.add_copy", R.string.rs_start_add_copy);
KEYS.put("start.pin", R.string.rs_start_pin);
KEYS.put("start.pin_copy", R.string.rs_start_pin_copy);
KEYS.put("start.install", R.string.rs_start_install);
KEYS.put("start.install_copy", R.string.rs_start_install_copy);
KEYS.put("start.wait", R.string.rs_start_wait);
KEYS.put("start.wait_copy", R.string.rs_start_wait_copy);
KEYS.put("start.resume", R.string.rs_start_resume);
KEYS.put("start.resume_copy", R.string.rs_start_resume_copy);
KEYS.put("start.connect", R.string.rs_start_connect);
KEYS.put("start.connect_copy", R.string.rs_start_connect_copy);
KEYS.put("start.check", R.string.rs_start_check);
KEYS.put("start.check_copy", R.string.rs_start_check_copy);
KEYS.put("start.invite", R.string.rs_start_invite);
KEYS.put("start.invite_copy", R.string.rs_start_invite_copy);
KEYS.put("start.reset_title", R.string.rs_start_reset_title);
KEYS.put("start.reset_copy", R.string.rs_start_reset_copy);
KEYS.put("start.reset_phrase", R.string.rs_start_reset_phrase);
KEYS.put("architecture.title", R.string.rs_architecture_title);
KEYS.put("architecture.intro", R.string.rs_architecture_intro);
KEYS.put("architecture.single", R.string.rs_architecture_single);
KEYS.put("architecture.single_copy", R.string.rs_architecture_single_copy);
KEYS.put("architecture.pair", R.string.rs_architecture_pair);
KEYS.put("architecture.pair_copy", R.string.rs_architecture_pair_copy);
KEYS.put("architecture.admin", R.string.rs_architecture_admin);
KEYS.put("architecture.admin_copy", R.string.rs_architecture_admin_copy);
KEYS.put("architecture.usage", R.string.rs_architecture_usage);
KEYS.put("architecture.usage_copy", R.string.rs_architecture_usage_copy);
KEYS.put("architecture.limits", R.string.rs_architecture_limits);
KEYS.put("architecture.limits_copy", R.string.rs_architecture_limits_copy);
KEYS.put("architecture.lockdown", R.string.rs_architecture_lockdown);
KEYS.put("architecture.lockdown_copy", R.string.rs_architecture_lockdown_copy);
KEYS.put("routes.title", R.string.rs_routes_title);
KEYS.put("routes.intro", R.string.rs_routes_intro);
KEYS.put("routes.single", R.string.rs_routes_single);
KEYS.put("routes.single_copy", R.string.rs_routes_single_copy);
KEYS.put("routes.pair", R.string.rs_routes_pair);
KEYS.put("routes.pair_copy", R.string.rs_routes_pair_copy);
KEYS.put("routes.future", R.string.rs_routes_future);
KEYS.put("routes.future_copy", R.string.rs_routes_future_copy);
KEYS.put("routes.network", R.string.rs_routes_network);
KEYS.put("routes.network_copy", R.string.rs_routes_network_copy);
KEYS.put("download.title", R.string.rs_download_title);
KEYS.put("download.intro", R.string.rs_download_intro);
KEYS.put("download.size", R.string.rs_download_size);
KEYS.put("download.source_size", R.string.rs_download_source_size);
KEYS.put("download.verify", R.string.rs_download_verify);
KEYS.put("download.hash", R.string.rs_download_hash);
KEYS.put("download.signer", R.string.rs_download_signer);
KEYS.put("download.test_title", R.string.rs_download_test_title);
KEYS.put("download.test_copy", R.string.rs_download_test_copy);
KEYS.put("download.voice", R.string.rs_download_voice);
KEYS.put("source.title", R.string.rs_source_title);
KEYS.put("source.intro", R.string.rs_source_intro);
KEYS.put("source.app", R.string.rs_source_app);
KEYS.put("source.app_copy", R.string.rs_source_app_copy);
KEYS.put("source.single", R.string.rs_source_single);
KEYS.put("source.single_copy", R.string.rs_source_single_copy);
KEYS.put("source.pair", R.string.rs_source_pair);
KEYS.put("source.pair_copy", R.string.rs_source_pair_copy);
KEYS.put("source.license", R.string.rs_source_license);
KEYS.put("source.license_copy", R.string.rs_source_license_copy);
KEYS.put("source.privacy", R.string.rs_source_privacy);
KEYS.put("source.privacy_copy", R.string.rs_source_privacy_copy);
KEYS.put("source.translate", R.string.rs_source_translate);
KEYS.put("source.translate_copy", R.string.rs_source_translate_copy);
KEYS.put("rook.title", R.string.rs_rook_title);
KEYS.put("rook.intro", R.string.rs_rook_intro);
KEYS.put("rook.origin_title", R.string.rs_rook_origin_title);
KEYS.put("rook.origin", R.string.rs_rook_origin);
KEYS.put("rook.rule", R.string.rs_rook_rule);
KEYS.put("rook.roles", R.string.rs_rook_roles);
KEYS.put("rook.guide", R.string.rs_rook_guide);
KEYS.put("rook.guide_copy", R.string.rs_rook_guide_copy);
KEYS.put("rook.map", R.string.rs_rook_map);
KEYS.put("rook.map_copy", R.string.rs_rook_map_copy);
KEYS.put("rook.builder", R.string.rs_rook_builder);
KEYS.put("rook.builder_copy", R.string.rs_rook_builder_copy);
KEYS.put("rook.lantern", R.string.rs_rook_lantern);
KEYS.put("rook.lantern_copy", R.string.rs_rook_lantern_copy);
KEYS.put("rook.wait", R.string.rs_rook_wait);
KEYS.put("rook.wait_copy", R.string.rs_rook_wait_copy);
KEYS.put("rook.celebrate", R.string.rs_rook_celebrate);
KEYS.put("rook.celebrate_copy", R.string.rs_rook_celebrate_copy);
KEYS.put("rook.fiction", R.string.rs_rook_fiction);
KEYS.put("worlds.title", R.string.rs_worlds_title);
KEYS.put("worlds.intro", R.string.rs_worlds_intro);
KEYS.put("worlds.english", R.string.rs_worlds_english);
KEYS.put("worlds.open", R.string.rs_worlds_open);
KEYS.put("worlds.harbor", R.string.rs_worlds_harbor);
KEYS.put("worlds.harbor_copy", R.string.rs_worlds_harbor_copy);
KEYS.put("worlds.persia", R.string.rs_worlds_persia);
KEYS.put("worlds.persia_copy", R.string.rs_worlds_persia_copy);
KEYS.put("worlds.china", R.string.rs_worlds_china);
KEYS.put("worlds.china_copy", R.string.rs_worlds_china_copy);
KEYS.put("worlds.russia", R.string.rs_worlds_russia);
KEYS.put("worlds.russia_copy", R.string.rs_worlds_russia_copy);
KEYS.put("worlds.america", R.string.rs_worlds_america);
KEYS.put("worlds.america_copy", R.string.rs_worlds_america_copy);
KEYS.put("worlds.culture", R.string.rs_worlds_culture);
KEYS.put("plans.title", R.string.rs_plans_title);
KEYS.put("plans.intro", R.string.rs_plans_intro);
KEYS.put("plans.languages", R.string.rs_plans_languages);
KEYS.put("plans.languages_copy", R.string.rs_plans_languages_copy);
KEYS.put("plans.browser", R.string.rs_plans_browser);
KEYS.put("plans.browser_copy", R.string.rs_plans_browser_copy);
KEYS.put("plans.controller", R.string.rs_plans_controller);
KEYS.put("plans.controller_copy", R.string.rs_plans_controller_copy);
KEYS.put("plans.iphone", R.string.rs_plans_iphone);
KEYS.put("plans.iphone_copy", R.string.rs_plans_iphone_copy);
KEYS.put("plans.telegram", R.string.rs_plans_telegram);
KEYS.put("plans.telegram_copy", R.string.rs_plans_telegram_copy);
KEYS.put("plans.wechat", R.string.rs_plans_wechat);
KEYS.put("plans.wechat_copy", R.string.rs_plans_wechat_copy);
KEYS.put("plans.gates", R.string.rs_plans_gates);
KEYS.put("plans.gates_copy", R.string.rs_plans_gates_copy);
KEYS.put("plans.research", R.string.rs_plans_research);
// The app. keys continue the KEYS-only pattern. A caller holding English wording for these
// messages cannot reach them through SOURCE and must use the dotted key with KEYS.get.
KEYS.put("app.language_prompt", R.string.rs_app_language_prompt);
KEYS.put("app.lang_story_note", R.string.rs_app_lang_story_note);
KEYS.put("app.server_detail", R.string.rs_app_server_detail);
KEYS.put("app.progress_summary", R.string.rs_app_progress_summary);
KEYS.put("app.elapsed", R.string.rs_app_elapsed);
KEYS.put("app.estimate", R.string.rs_app_estimate);
KEYS.put("app.confirm_ascii", R.string.rs_app_confirm_ascii);
KEYS.put("app.advanced_guide", R.string.rs_app_advanced_guide);
KEYS.put("app.guide_title", R.string.rs_app_guide_title);
KEYS.put("app.chosen_language", R.string.rs_app_chosen_language);
KEYS.put("app.follow_system", R.string.rs_app_follow_system);
KEYS.put("app.progress_remaining", R.string.rs_app_progress_remaining);
KEYS.put("app.phone_language_note", R.string.rs_app_phone_language_note);
KEYS.put("app.english_detail", R.string.rs_app_english_detail);
// These keys add a third dotted segment. Dots inside the key remain in the map key. Only the R
// field name turns them into underscores, so app.state.running maps to
// R.string.rs_app_state_running.
KEYS.put("app.state.running", R.string.rs_app_state_running);
KEYS.put("app.state.complete", R.string.rs_app_state_complete);
// A hyphen is also kept in the map key but becomes an underscore in the resource name, since R
// field names cannot contain hyphens. A lookup with app.state.needs-attention hits;
// app.state.needs_attention, written the way the R field is, misses.
KEYS.put("app.state.needs-attention", R.string.rs_app_state_needs_attention);
KEYS.put("app.state.awaiting-reboot", R.string.rs_app_state_awaiting_reboot);
// The m_ entries that put into both maps resume here after the dotted block. Where a line sits in
// this block has no effect on lookups, because HashMap keeps no insertion order. Order matters
// only when the same key is put twice: the later put replaces the earlier value.
KEYS.put("m_c6cde641bcf7", R.string.rs_m_c6cde641bcf7); SOURCE.put("Installing StrongSwan, DNS and AdGuard Home", R.string.rs_m_c6cde641bcf7);
KEYS.put("m_22f4f6570e39", R.string.rs_m_22f4f6570e39); SOURCE.put("Adding management and monitoring", R.string.rs_m_22f4f6570e39);
KEYS.put("m_e2216778d92d", R.string.rs_m_e2216778d92d); SOURCE.put("Gateway ready", R.string.rs_m_e2216778d92d);
KEYS.put("m_2772faa6d07b", R.string.rs_m_2772faa6d07b); SOURCE.put("Starting installation", R.string.rs_m_2772faa6d07b);
KEYS.put("m_cc9a323d8646", R.string.rs_m_cc9a323d8646); SOURCE.put("Installation stopped. Open the installation guide before retrying.", R.string.rs_m_cc9a323d8646);
KEYS.put("m_0c94894c9d8c", R.string.rs_m_0c94894c9d8c); SOURCE.put("Waiting for a reboot", R.string.rs_m_0c94894c9d8c);
// The one-word level names here are distinct from the longer labels earlier in the table that
// start with the same words followed by a middle dot and a list name. Exact matching keeps the
// short and long forms in separate entries.
KEYS.put("m_ef6691545d2c", R.string.rs_m_ef6691545d2c); SOURCE.put("Standard", R.string.rs_m_ef6691545d2c);
KEYS.put("m_30a04fdcb6bb", R.string.rs_m_30a04fdcb6bb); SOURCE.put("Strong", R.string.rs_m_30a04fdcb6bb);
KEYS.put("m_2e1a4c07ce94", R.string.rs_m_2e1a4c07ce94); SOURCE.put("Strict", R.string.rs_m_2e1a4c07ce94);
// Yes and No are among the shortest texts in SOURCE. Short and common strings get no special
// handling: the same exact, case-sensitive match applies, so yes or YES in a caller's text returns
// null.
KEYS.put("m_85a39ab345d6", R.string.rs_m_85a39ab345d6); SOURCE.put("Yes", R.string.rs_m_85a39ab345d6);
KEYS.put("m_1ea442a134b2", R.string.rs_m_1ea442a134b2); SOURCE.put("No", R.string.rs_m_1ea442a134b2);
// The last two puts go to KEYS only, following the dotted-key naming: app.vpn_pending maps to
// R.string.rs_app_vpn_pending. No English text for them is placed in SOURCE.
KEYS.put("app.vpn_pending", R.string.rs_app_vpn_pending);
// The static block ends after this put. If no key repeats, KEYS ends with 559 entries and SOURCE
// with 362: the 362 m_ lines supply both, and the 197 dotted lines supply KEYS alone. Starting
// from HashMap's default 16 buckets and 0.75 load factor, KEYS doubles to 1024 buckets once it
// passes 384 entries. SOURCE stops at 512, since 362 stays under that table's threshold of 384.
KEYS.put("app.vpn_port_hint", R.string.rs_app_vpn_port_hint);
    }
}
