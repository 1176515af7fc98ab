/*
 * Parses and checks a JSON catalog that names, for each of three release families and two CPU
 * architectures, the expected archive size, SHA-256 and one or two download URLs with optional
 * headers. The constructor rejects anything outside a fixed shape: exact key sets, schema 1,
 * exactly the three GitHub hosts for redirects, GitHub release paths tied to the catalog's
 * version, and only the Accept octet-stream header. Accepted entries are kept under keys such as
 * "xray:aarch64" for asset(), and validateUrl() keeps applying the same host rules to later URLs.
 * Every failure surfaces as the same IOException from invalid().
 */
package org.strongswan.android.rookstride;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verified code-owned catalog of replayable public installer inputs. */
public final class PublicArtifactCatalog {
  /**
   * Catalog byte limit: 32 KiB, enforced both here and by the loader that extracts the catalog
   * from the bundle.
   */
  public static final int MAX_CATALOG_BYTES = 32 * 1024;
  /**
   * Upper bound for an archive's declared size: 64 MiB, that is 67108864 bytes.
   */
  static final long MAX_ARCHIVE_BYTES = 64L * 1024L * 1024L;

  public static final class Source {
    public final URL url;
    public final Map<String,String> headers;
    Source(URL url, Map<String,String> headers) {
      this.url = url;
      // Header map is wrapped read-only; callers of the public field cannot change it.
      this.headers = Collections.unmodifiableMap(headers);
    }
  }

  public static final class Asset {
    public final String id, architecture, sha256;
    public final long bytes;
    public final List<Source> sources;
    Asset(String id, String architecture, String sha256, long bytes, List<Source> sources) {
      this.id = id;
      this.architecture = architecture;
      this.sha256 = sha256;
      this.bytes = bytes;
      this.sources = Collections.unmodifiableList(sources);
    }
  }

  public final String sha256;
  private final Map<String,Asset> assets = new HashMap<>();
  /**
   * Filled from redirect_hosts during construction; validateUrl depends on it, so it only accepts
   * hosts once the host list has been read.
   */
  private final Set<String> redirectHosts = new HashSet<>();

  public PublicArtifactCatalog(byte[] data) throws Exception {
    // Empty, null or oversized input is rejected before any decoding.
    if (data == null || data.length == 0 || data.length > MAX_CATALOG_BYTES) throw invalid();
    // A strict decoder throws on invalid UTF-8 instead of replacing bytes with U+FFFD.
    String text = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data)).toString();
    JSONObject root = new JSONObject(text);
    keys(root, "schema", "redirect_hosts", "artifacts");
    // The Number check rejects the string "1"; the getDouble comparison rejects values such as 2
    // or 1.5.
    if (!(root.get("schema") instanceof Number) || root.getDouble("schema") != 1) throw invalid();
    JSONArray hosts = root.getJSONArray("redirect_hosts");
    Set<String> allowedHosts = new HashSet<>(Arrays.asList(
        "github.com", "api.github.com", "release-assets.githubusercontent.com"));
    for (int i = 0; i < hosts.length(); i++) {
      String host = hosts.getString(i);
      // Each listed host must be one of the three allowed names and appear only once.
      if (!allowedHosts.contains(host) || !redirectHosts.add(host)) throw invalid();
    }
    // Together with the loop this demands the host list be exactly those three, in any order.
    if (!redirectHosts.equals(allowedHosts)) throw invalid();
    JSONObject artifacts = root.getJSONObject("artifacts");
    keys(artifacts, "adguard", "xray", "trusttunnel");
    for (String family : new String[]{"adguard", "xray", "trusttunnel"}) {
      JSONObject item = artifacts.getJSONObject(family);
      keys(item, "version", "assets");
      String version = item.getString("version");
      // Accepts "v" followed by two to four dot-separated numbers, for example "v1.2" or
      // "v0.107.55"; "1.2.3" or "v1" fail.
      if (!version.matches("v[0-9]+(?:\\.[0-9]+){1,3}")) throw invalid();
      JSONObject assetsByArchitecture = item.getJSONObject("assets");
      keys(assetsByArchitecture, "x86_64", "aarch64");
      for (String architecture : new String[]{"x86_64", "aarch64"}) {
        JSONObject archive = assetsByArchitecture.getJSONObject(architecture);
        keys(archive, "bytes", "sha256", "sources");
        long bytes = archive.getLong("bytes");
        String hash = archive.getString("sha256");
        // getDouble must equal getLong so fractional sizes fail: 1.5 reads as long 1 and double
        // 1.5, which differ.
        if (!(archive.get("bytes") instanceof Number) || bytes <= 0 || bytes > MAX_ARCHIVE_BYTES
            || archive.getDouble("bytes") != bytes || !hash.matches("[a-f0-9]{64}")) throw invalid();
        JSONArray sourceArray = archive.getJSONArray("sources");
        // Each architecture needs one or two sources.
        if (sourceArray.length() < 1 || sourceArray.length() > 2) throw invalid();
        List<Source> sources = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < sourceArray.length(); i++) {
          JSONObject source = sourceArray.getJSONObject(i);
          keys(source, "url", "headers");
          String urlText = source.getString("url");
          URL url = new URL(urlText);
          validateUrl(url);
          // Identical URL text within one asset's sources is a duplicate and fails.
          if (!urls.add(urlText)) throw invalid();
          // Builds the release download prefix, for example
          // "/XTLS/Xray-core/releases/download/v1.8.4/" for the xray family.
          String prefix = "/" + (family.equals("adguard") ? "AdguardTeam/AdGuardHome"
              : family.equals("xray") ? "XTLS/Xray-core" : "TrustTunnel/TrustTunnel")
              + "/releases/download/" + version + "/";
          boolean github = url.getHost().equals("github.com") && url.getPath().startsWith(prefix)
              && url.getQuery() == null;
          // The numeric API asset form is accepted only for the adguard family.
          boolean api = family.equals("adguard") && url.getHost().equals("api.github.com")
              && url.getPath().matches("/repos/AdguardTeam/AdGuardHome/releases/assets/[0-9]+")
              && url.getQuery() == null;
          if (!github && !api) throw invalid();
          Map<String,String> headers = new HashMap<>();
          JSONObject rawHeaders = source.getJSONObject("headers");
          Iterator<String> rawKeys = rawHeaders.keys();
          while (rawKeys.hasNext()) {
            String key = rawKeys.next();
            // Any header other than Accept with exactly "application/octet-stream" fails, so
            // headers is either empty or holds that one pair.
            if (!key.equals("Accept") || !rawHeaders.getString(key).equals("application/octet-stream")) throw invalid();
            headers.put(key, rawHeaders.getString(key));
          }
          // API asset URLs must carry the Accept header; plain github.com URLs may omit it.
          if (api && !headers.containsKey("Accept")) throw invalid();
          sources.add(new Source(url, headers));
        }
        assets.put(family + ":" + architecture, new Asset(family, architecture, hash, bytes, sources));
      }
    }
    // The digest covers the raw input bytes, not the decoded text, so it identifies the exact
    // catalog file.
    this.sha256 = hash(data);
  }

  public Asset asset(String family, String architecture) throws IOException {
    // Lookup key matches the "family:architecture" form used in the constructor; unknown pairs
    // throw.
    Asset asset = assets.get(family + ":" + architecture);
    if (asset == null) throw invalid();
    return asset;
  }

  public void validateUrl(URL url) throws IOException {
    // Requires https, no user info or fragment, the default or 443 port, a host from redirectHosts
    // and at most 8192 characters of external form.
    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getRef() != null
        || (url.getPort() != -1 && url.getPort() != 443)
        || !redirectHosts.contains(url.getHost()) || url.toExternalForm().length() > 8192) throw invalid();
  }

  /**
   * Demands the object's key set equal the required names exactly: the size check catches extras,
   * remove() catches unknown keys, and the final check catches missing ones.
   */
  static void keys(JSONObject object, String... required) throws IOException {
    Set<String> want = new HashSet<>(Arrays.asList(required));
    if (object.length() != want.size()) throw invalid();
    Iterator<String> present = object.keys();
    while (present.hasNext()) if (!want.remove(present.next())) throw invalid();
    if (!want.isEmpty()) throw invalid();
  }

  static IOException invalid() {
    return new IOException("The app's verified public component metadata is invalid.");
  }

  static String hash(byte[] data) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // The 0xff mask stops sign extension, so byte -1 prints as "ff"; a 32-byte SHA-256 gives 64
    // lowercase hex characters.
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  static byte[] read(InputStream input, int maxBytes) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int count; (count = input.read(buffer)) != -1;) {
      if (count == 0) continue;
      // Comparing size against maxBytes - count avoids int overflow; with maxBytes 32768, size
      // 30000 and count 8192, 30000 > 24576 throws. Exactly maxBytes bytes is accepted.
      if (output.size() > maxBytes - count) throw invalid();
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }
}
