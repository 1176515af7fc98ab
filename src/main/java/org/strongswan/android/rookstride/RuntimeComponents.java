/*
 * Points Ssh's two static sources at files packaged in the app's assets: install() assigns the
 * server runtime source and the public artifact source. Runtime metadata comes from a size-limited
 * pins.json, and runtime binaries are opened per architecture. The artifact source loads the
 * catalog JSON from inside gateway_bundle.zip once and caches it, and hands out the bundle stream,
 * a private cache directory and the active network transport.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Wires the app package's immutable host runtime and public-artifact source. */
public final class RuntimeComponents {
  private RuntimeComponents() {}

  public static void install(Context context) {
    AssetManager assets = context.getApplicationContext().getAssets();
    Ssh.runtimeSource = new Ssh.RuntimeSource() {
      @Override public JSONObject metadata() throws Exception {
        try (InputStream in = assets.open("server-runtime/pins.json")) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          // The size is checked after each write, so input over 65536 bytes fails, while exactly
          // 65536 is accepted.
          for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > 64 * 1024) throw new IOException("Invalid runtime metadata");
          }
          return new JSONObject(out.toString("UTF-8"));
        }
      }
      @Override public InputStream open(String architecture) throws Exception {
        // Only the same two architectures the catalog lists are accepted.
        if (!architecture.equals("x86_64") && !architecture.equals("aarch64"))
          throw new IOException("Unsupported server");
        return assets.open("server-runtime/" + architecture + "/runtime.bin");
      }
    };
    Context app = context.getApplicationContext();
    Ssh.artifactSource = new ArtifactBridge.Source() {
      private PublicArtifactCatalog cachedCatalog;
      // Synchronized so concurrent first calls parse once; if parsing throws, the cache stays null
      // and the next call tries again.
      @Override public synchronized PublicArtifactCatalog catalog() throws Exception {
        if (cachedCatalog == null) {
          byte[] bytes = null;
          try (ZipInputStream zip = new ZipInputStream(openBundle())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
              if (!entry.getName().equals("single/public-artifacts.json")) continue;
              // The catalog entry must appear exactly once and be a file; a second match throws.
              if (bytes != null || entry.isDirectory()) throw PublicArtifactCatalog.invalid();
              // Reads only the current zip entry, limited to the same byte limit that the catalog
              // constructor enforces.
              bytes = PublicArtifactCatalog.read(zip, PublicArtifactCatalog.MAX_CATALOG_BYTES);
            }
          }
          if (bytes == null) throw PublicArtifactCatalog.invalid();
          cachedCatalog = new PublicArtifactCatalog(bytes);
        }
        return cachedCatalog;
      }
      @Override public InputStream openBundle() throws Exception {
        // Each call opens a new stream, so catalog() and other callers never share a read
        // position.
        return assets.open("gateway_bundle.zip");
      }
      @Override public File cacheDirectory() throws Exception {
        return ArtifactDownloader.privateCache(app.getCacheDir());
      }
      @Override public ArtifactDownloader.Transport transport() throws Exception {
        return ArtifactNetwork.active(app);
      }
    };
  }
}
