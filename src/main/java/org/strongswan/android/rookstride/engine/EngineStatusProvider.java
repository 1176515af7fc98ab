/*
 * Serves call requests only from the app's own uid. protect marks a passed socket descriptor as
 * bypassing the VPN through the running EngineVpnService. disconnect and recheck act on that
 * service, and every method returns the engine's status except protect. Each nested subclass fixes
 * the protocol used for journal and status lookups, and the base class answers as openvpn. The
 * cursor and row methods are unsupported.
 */
package org.strongswan.android.rookstride.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** Private per-engine state channel; only callers with this app's own uid are served. */
public class EngineStatusProvider extends ContentProvider {
	/** One provider identity per engine protocol. */
	public static final class Awg extends EngineStatusProvider {}
	public static final class Xray extends EngineStatusProvider {}
	public static final class OpenVpn extends EngineStatusProvider {}
	public static final class Routes extends EngineStatusProvider {}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (Binder.getCallingUid() != android.os.Process.myUid()) {
			throw new SecurityException("Private VPN state");
		}
		// protect behaves the same in every subclass: it uses whichever engine service is running,
		// not the provider's protocol.
		if (method.equals("protect")) {
			// A stopping service no longer protects new sockets.
			EngineVpnService service = EngineVpnService.current;
			if (service != null && service.nativeStopping()) {
				service = null;
			}
			Bundle protect = new Bundle();
			ParcelFileDescriptor socket = extras == null ? null
				: extras.getParcelable("socket");
			try {
				// present is false without a running service or a socket, or when protect fails,
				// which lets the caller ask the next engine.
				boolean present = service != null && socket != null && service.protect(socket.getFd());
				protect.putBoolean("present", present);
				if (present) {
					protect.putBoolean("protected", service.bindProtectedSocket(socket.getFd()));
					protect.putParcelable("network", service.underlying);
				}
				return protect;
			} finally {
				// The received descriptor is closed here in every case; the caller closes its own
				// copy.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		String protocol = this instanceof Awg ? "awg"
			: this instanceof Xray ? "xray"
				: this instanceof Routes ? "routes"
					: "openvpn";
		// A running service has its desired id cleared and is asked to stop. Without one, the
		// journal is marked disconnected directly, keeping the previous id and log.
		if (method.equals("disconnect")) {
			EngineVpnService service = EngineVpnService.current;
			if (service != null) {
				new EngineJournal(getContext(), protocol).desired("");
				service.requestStop();
			} else {
				EngineJournal journal = new EngineJournal(getContext(), protocol);
				Bundle previous = journal.previous();
				journal.desired("");
				journal.save(previous.getString("id", ""), "disconnected", "",
					previous.getString("log", "") + "\nDisconnect requested");
			}
		}
		if (method.equals("recheck")) {
			EngineVpnService service = EngineVpnService.current;
			if (service != null) {
				service.verifyTraffic();
			}
		}
		// Every method except protect, including unknown ones, ends by returning the current
		// status.
		return EngineVpnService.status(getContext(), protocol);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] arguments) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
		throw new UnsupportedOperationException();
	}
}
