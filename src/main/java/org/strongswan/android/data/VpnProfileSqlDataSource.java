/*
 * Stores each VpnProfile as one row of the vpnprofile table in vpnprofiles.db, keyed by its UUID
 * text. open() creates the helper and writable database that every other call uses. Until then,
 * database is null and those calls fail. Reads go through query(), which maps columns by their
 * position in COLUMNS. Writes go through values(), which maps fields by column name. close() drops
 * both references, so a later open() starts afresh.
 */
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.strongswan.android.logic.StrongSwanApplication;

/** The app's IKEv2 profiles in an SQLite table, one row per profile UUID. */
public class VpnProfileSqlDataSource implements VpnProfileDataSource {
    private static final String TABLE = "vpnprofile";
    /**
     * Order matters: query() reads by index, so uuid is 0 and nat_keepalive is 17. A new column
     * needs the same position here and in query(), plus an entry in values().
     */
    private static final String[] COLUMNS = {"uuid", "name", "gateway", "remote_id", "port",
            "username", "password", "vpn_type", "mtu", "certificate_alias", "split_tunneling",
            "flags", "ike_proposal", "esp_proposal", "local_id", "dns_servers", "proxy_host",
            "nat_keepalive"};

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "vpnprofiles.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because uuid is UNIQUE, inserting a profile whose UUID already has a row fails
            // rather than adding a second row.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "uuid TEXT NOT NULL UNIQUE, name TEXT, gateway TEXT, remote_id TEXT, " +
                    "port INTEGER, username TEXT, password TEXT, vpn_type TEXT, mtu INTEGER, " +
                    "certificate_alias TEXT, split_tunneling INTEGER, flags INTEGER, " +
                    "ike_proposal TEXT, esp_proposal TEXT, local_id TEXT, dns_servers TEXT, " +
                    "proxy_host TEXT, nat_keepalive INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Context context;
    private Helper helper;
    private SQLiteDatabase database;

    /** Uses the application's context. */
    public VpnProfileSqlDataSource() {
        this(StrongSwanApplication.getInstance());
    }

    VpnProfileSqlDataSource(Context context) {
        // Keeps the application context rather than the one passed in, so a short-lived context is
        // not held by the store.
        this.context = context.getApplicationContext();
    }

    @Override
    public VpnProfileDataSource open() {
        // Calling open() again while open reuses the same database.
        if (database == null) {
            helper = new Helper(context);
            database = helper.getWritableDatabase();
        }
        return this;
    }

    @Override
    public void close() {
        // Does nothing on a source that was never opened.
        if (helper != null) {
            helper.close();
            helper = null;
            database = null;
        }
    }

    @Override
    public VpnProfile getVpnProfile(String uuid) {
        List<VpnProfile> found = query("uuid = ?", new String[]{uuid});
        // The UNIQUE uuid column means at most one row can match, so the first is the only one.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public VpnProfile insertProfile(VpnProfile profile) {
        // insert returns -1 on failure, such as a duplicate UUID, and then this returns null. On
        // success it returns the same object, not a reread.
        return database.insert(TABLE, null, values(profile)) == -1 ? null : profile;
    }

    @Override
    public boolean updateVpnProfile(VpnProfile profile) {
        // Counts matched rows. With no row for this UUID it returns false and inserts nothing.
        return database.update(TABLE, values(profile), "uuid = ?",
                new String[]{profile.getUUID().toString()}) > 0;
    }

    @Override
    public boolean deleteVpnProfile(VpnProfile profile) {
        return database.delete(TABLE, "uuid = ?",
                new String[]{profile.getUUID().toString()}) > 0;
    }

    @Override
    public List<VpnProfile> getAllVpnProfiles() {
        // A null selection matches every row. No ordering is asked for.
        return query(null, null);
    }

    private List<VpnProfile> query(String selection, String[] arguments) {
        List<VpnProfile> profiles = new ArrayList<>();
        // The try-with-resources closes the cursor even when a row fails to convert below.
        try (Cursor cursor = database.query(TABLE, COLUMNS, selection, arguments, null, null,
                null)) {
            while (cursor.moveToNext()) {
                VpnProfile profile = new VpnProfile();
                profile.setUUID(UUID.fromString(cursor.getString(0)));
                profile.setName(cursor.getString(1));
                profile.setGateway(cursor.getString(2));
                profile.setRemoteId(cursor.getString(3));
                profile.setPort(integer(cursor, 4));
                profile.setUsername(cursor.getString(5));
                profile.setPassword(cursor.getString(6));
                // A NULL type stays null. A stored name that VpnType lacks makes valueOf throw,
                // which ends the whole query.
                profile.setVpnType(cursor.isNull(7) ? null : VpnType.valueOf(cursor.getString(7)));
                profile.setMTU(integer(cursor, 8));
                profile.setCertificateAlias(cursor.getString(9));
                profile.setSplitTunneling(integer(cursor, 10));
                profile.setFlags(integer(cursor, 11));
                // Set directly because VpnProfile has no setters for these fields.
                profile.ikeProposal = cursor.getString(12);
                profile.espProposal = cursor.getString(13);
                profile.localId = cursor.getString(14);
                profile.dnsServers = cursor.getString(15);
                profile.proxyHost = cursor.getString(16);
                profile.natKeepAlive = integer(cursor, 17);
                profiles.add(profile);
            }
        }
        return profiles;
    }

    private static Integer integer(Cursor cursor, int column) {
        // getInt alone would turn NULL into 0. The isNull check keeps them apart, so a NULL port
        // stays null.
        return cursor.isNull(column) ? null : cursor.getInt(column);
    }

    private static ContentValues values(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put("uuid", profile.getUUID().toString());
        values.put("name", profile.getName());
        values.put("gateway", profile.getGateway());
        values.put("remote_id", profile.getRemoteId());
        values.put("port", profile.getPort());
        values.put("username", profile.getUsername());
        values.put("password", profile.getPassword());
        // Stored by name(), for example IKEV2_EAP, which matches the valueOf in query().
        values.put("vpn_type", profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put("mtu", profile.getMTU());
        values.put("certificate_alias", profile.getCertificateAlias());
        values.put("split_tunneling", profile.getSplitTunneling());
        values.put("flags", profile.getFlags());
        // Written back from the getters, so an update keeps the advanced values a profile was read
        // with.
        values.put("ike_proposal", profile.getIkeProposal());
        values.put("esp_proposal", profile.getEspProposal());
        values.put("local_id", profile.getLocalId());
        values.put("dns_servers", profile.getDnsServers());
        values.put("proxy_host", profile.getProxyHost());
        values.put("nat_keepalive", profile.getNATKeepAlive());
        return values;
    }
}
