package org.strongswan.android.rookstride.engine;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.strongswan.android.rookstride.Vault;

/**
 * The phone's native VPN profiles: one file per connection id, noBackupFilesDir/vpn-profiles/<id>.enc,
 * holding {"protocol","name","content"} sealed by ProfileCipher under a master key kept in the
 * Android Keystore. Files are written through AtomicFile, so a write in progress leaves .new/.bak.
 */
public final class NativeProfileStore {
    private static final String KEY_ALIAS = "rookstride-vpn-profiles";
    /** One lock for every instance, since instances built from any Context share the files. */
    private static final Object LOCK = new Object();
    private final File directory;

    /** Its message is meant for the user. */
    public static final class StorageException extends Exception {
        StorageException(String message, Throwable cause) { super(message, cause); }
    }

    public NativeProfileStore(Context context) {
        directory = new File(context.getApplicationContext().getNoBackupFilesDir(), "vpn-profiles");
    }

    public void save(String id, String protocol, String name, String content) throws StorageException {
        synchronized (LOCK) {
            AtomicFile file = file(id);
            FileOutputStream output = null;
            try {
                byte[] plain = new JSONObject().put("protocol", protocol).put("name", name)
                    .put("content", content).toString().getBytes(StandardCharsets.UTF_8);
                byte[] sealed = ProfileCipher.encrypt(id, plain, Vault.key(KEY_ALIAS));
                if (!directory.isDirectory() && !directory.mkdirs()) throw new FileNotFoundException(directory.getPath());
                output = file.startWrite();
                output.write(sealed);
                file.finishWrite(output);
            } catch (Exception error) {
                if (output != null) file.failWrite(output);
                throw new StorageException("Could not save the VPN connection securely on this phone.", error);
            }
        }
    }

    public JSONObject read(String id) throws StorageException {
        synchronized (LOCK) {
            AtomicFile file = file(id);
            byte[] sealed;
            try {
                sealed = file.readFully();
            } catch (Exception error) {
                throw new StorageException("This VPN connection is no longer saved on this phone. Add it again.", error);
            }
            try {
                // The id is the cipher's name, so a file copied to another id does not open.
                JSONObject profile = new JSONObject(new String(
                    ProfileCipher.decrypt(id, sealed, Vault.key(KEY_ALIAS)), StandardCharsets.UTF_8));
                JSONObject result = new JSONObject();
                for (String key : new String[] {"protocol", "name", "content"}) result.put(key, profile.getString(key));
                return result;
            } catch (Exception error) {
                throw new StorageException("The saved VPN connection could not be unlocked. Add it again.", error);
            }
        }
    }

    /** Removes the profile with its .bak/.new sidecars; a missing profile is already removed. */
    public void remove(String id) throws StorageException {
        synchronized (LOCK) {
            AtomicFile file = file(id);
            file.delete();
            String base = file.getBaseFile().getPath();
            for (String suffix : new String[] {"", ".bak", ".new"}) {
                if (new File(base + suffix).exists()) throw new StorageException("Could not remove the saved VPN connection from this phone.", null);
            }
        }
    }

    private AtomicFile file(String id) throws StorageException {
        // The id names a file, so it may not carry a path.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) throw new StorageException("This VPN connection has an invalid identifier.", null);
        return new AtomicFile(new File(directory, id + ".enc"));
    }
}
