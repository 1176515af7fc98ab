/*
 * Foreground service that holds a notification for one native VPN start, identified by a protocol
 * and a profile id, and restarts the engine service if it disappears. begin and release drive it
 * with connect and release intents, and the notification's action sends disconnect. The current
 * pair is saved to preferences on every change, so a sticky restart with a null intent resumes the
 * same pair; finish saves it empty so nothing is revived. While a pair is held, a main-thread poll
 * reads NativeVpn status every two seconds, updates the notification, and ends the lease when the
 * engine fails or is no longer wanted.
 */
package org.strongswan.android.rookstride.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.strongswan.android.R;
import org.strongswan.android.ui.RookstrideActivity;

/** User-dismisable foreground lease for a native profile start. */
public final class ConnectionKeeper extends Service {
	static final int NOTIFICATION = 310;
	/**
	 * The live instance, read by wants. It is set in onCreate and cleared in onDestroy only if it
	 * is still this one.
	 */
	private static ConnectionKeeper current;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String protocol = "", id = "", name = "VPN", shown = "";
	private long lastAttempt;
	private boolean foreground;

	static void begin(Context context, String protocol, String id) {
		context.startForegroundService(new Intent(context, ConnectionKeeper.class).setAction("connect")
			.putExtra("protocol", protocol).putExtra("id", id));
	}

	/**
	 * Exceptions from startService are swallowed, so a release the platform refuses is simply
	 * dropped.
	 */
	static void release(Context context, String protocol, String id) {
		try {
			context.startService(new Intent(context, ConnectionKeeper.class).setAction("release")
				.putExtra("protocol", protocol).putExtra("id", id));
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * True only while a live keeper holds this exact protocol and a non-empty id.
	 */
	static boolean wants(String protocol, String id) {
		return current != null && current.protocol.equals(protocol) && current.id.equals(id) && !id.isEmpty();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		current = this;
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("native-connection", MODE_PRIVATE);
	}

	private void remember() {
		// commit writes synchronously, so the pair is on disk when this returns.
		prefs().edit().putString("protocol", protocol).putString("id", id).commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "release".equals(intent.getAction())) {
			String releasedProtocol = intent.getStringExtra("protocol");
			String releasedId = intent.getStringExtra("id");
			// A fresh instance started only to release has empty fields, so the saved pair is
			// loaded before comparing.
			if (protocol.isEmpty()) {
				protocol = prefs().getString("protocol", "");
				id = prefs().getString("id", "");
			}
			// A null or empty released id matches any profile of that protocol.
			if (protocol.equals(releasedProtocol)
				&& (releasedId == null || releasedId.isEmpty() || id.equals(releasedId))) {
				finish();
				return START_NOT_STICKY;
			}
			// A lease for another id that is in progress keeps the service sticky. Otherwise
			// stopSelfResult stops the service only if no newer start request has arrived.
			if (!id.isEmpty() && foreground) {
				return START_STICKY;
			}
			stopSelfResult(startId);
			return START_NOT_STICKY;
		}
		if (intent != null && "disconnect".equals(intent.getAction())) {
			// The protocol is read before finish clears it.
			String engineProtocol = protocol;
			finish();
			if (!engineProtocol.isEmpty()) {
				NativeVpn.disconnect(this, engineProtocol);
			}
			return START_NOT_STICKY;
		}
		// A null intent is a sticky restart, so the saved pair is restored.
		if (intent == null) {
			protocol = prefs().getString("protocol", "");
			id = prefs().getString("id", "");
		} else if ("connect".equals(intent.getAction())) {
			protocol = intent.getStringExtra("protocol");
			id = intent.getStringExtra("id");
			remember();
		}
		// An empty id, or any protocol other than the four engines, ends the service.
		if (id == null || id.isEmpty() || (!protocol.equals("awg") && !protocol.equals("xray")
			&& !protocol.equals("openvpn") && !protocol.equals("routes"))) {
			finish();
			return START_NOT_STICKY;
		}
		getSystemService(NotificationManager.class).createNotificationChannel(
			new NotificationChannel("rookstride-vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW));
		// A service started with startForegroundService must enter the foreground promptly, so
		// this comes before the profile lookup. If the lookup fails, finish removes the
		// notification again.
		startForeground(NOTIFICATION, notification("Connecting…"));
		foreground = true;
		try {
			name = new NativeProfileStore(this).read(id).getString("name");
		} catch (Exception ignored) {
			finish();
			return START_NOT_STICKY;
		}
		lastAttempt = SystemClock.elapsedRealtime();
		// Removing first keeps repeated starts from running two poll loops.
		handler.removeCallbacks(poll);
		handler.postDelayed(poll, 1500);
		return START_STICKY;
	}

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (id.isEmpty()) {
				return;
			}
			// A non-null prepare result means VPN permission is no longer held, so the lease ends
			// and the engine is told to disconnect.
			if (VpnService.prepare(ConnectionKeeper.this) != null) {
				String revoked = protocol;
				finish();
				NativeVpn.disconnect(ConnectionKeeper.this, revoked);
				return;
			}
			NativeVpn.Status status = NativeVpn.rawStatus(ConnectionKeeper.this, protocol);
			// If the status is for this id, state failed ends the lease at once. desired false
			// ends it only once 5 s have passed since the last start attempt, so a status read
			// just after a start does not end it.
			if (status.id.equals(id) && (status.state.equals("failed")
				|| !status.desired && SystemClock.elapsedRealtime() - lastAttempt >= 5000)) {
				finish();
				return;
			}
			// Connected needs the status id to match. A connected status for another profile
			// matches none of the later states and shows Reconnecting….
			String text = status.id.equals(id) && status.state.equals("connected") ? "Connected"
				: status.state.equals("limited") ? "Check internet access"
				: status.state.equals("checking") ? "Checking internet…"
				: status.state.equals("connecting") ? "Connecting…" : "Reconnecting…";
			// The notification is reposted only when its text changes.
			if (!shown.equals(text)) {
				shown = text;
				getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text));
			}
			// When no engine is present and it is not actively running this profile, the engine
			// service is started again with recovering set, at most once per 5 s.
			if (!status.present && (!status.id.equals(id) || !NativeVpn.isActive(status.state))
				&& SystemClock.elapsedRealtime() - lastAttempt >= 5000) {
				lastAttempt = SystemClock.elapsedRealtime();
				try {
					startForegroundService(new Intent(ConnectionKeeper.this, NativeVpn.serviceClass(protocol))
						.setAction("connect").putExtra("id", id).putExtra("recovering", true));
				} catch (RuntimeException ignored) {
					NativeVpn.startError(protocol, id);
					finish();
					return;
				}
			}
			handler.postDelayed(this, 2000);
		}
	};

	private Notification notification(String text) {
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, RookstrideActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Request code 311 keeps this PendingIntent distinct from the content intent.
		PendingIntent stop = PendingIntent.getService(this, 311, new Intent(this, ConnectionKeeper.class)
			.setAction("disconnect"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, "rookstride-vpn").setSmallIcon(R.drawable.rook_notification)
			.setContentTitle(name).setContentText(text).setContentIntent(open).setOngoing(true)
			.addAction(new Notification.Action.Builder(null, "Disconnect", stop).build()).build();
	}

	private void finish() {
		// Clearing and saving the pair stops the poll loop at its next run and keeps a sticky
		// restart from resuming it.
		id = "";
		protocol = "";
		remember();
		handler.removeCallbacks(poll);
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
