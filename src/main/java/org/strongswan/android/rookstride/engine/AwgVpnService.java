/*
 * Runs an AmneziaWG tunnel through the native GoBackend inside the shared engine service.
 * startEngine parses a single-peer profile, builds an IPv4-only VPN interface, hands its
 * descriptor to the native backend and protects the backend's own UDP sockets. A worker task then
 * calls check every two seconds; it reads the handshake time from the backend's config dump and
 * maps it to connection state. networkChanged rebuilds the engine from the saved profile, and
 * stopEngine cancels the poll and turns the backend off, leaving handle at -1 while no engine
 * runs.
 */
package org.strongswan.android.rookstride.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.GoBackend;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.strongswan.android.rookstride.VpnDiagnosis;

/**
 * Self-maintained AmneziaWG userspace engine.
 */
public final class AwgVpnService extends EngineVpnService {
	private volatile int handle = -1;
	/**
	 * Duplicate of the tunnel descriptor, kept open here after the original is detached to the
	 * native engine.
	 */
	private ParcelFileDescriptor tunnelGuard;
	private ScheduledFuture<?> poll;
	private String profile;
	private long startedAt;
	/**
	 * The backend's last handshake time in epoch seconds, compared on each poll to detect
	 * renewals.
	 */
	private long lastHandshake;
	private long lastRecovery;
	private boolean handshaken;

	@Override
	protected String protocol() {
		return "awg";
	}

	@Override
	protected void startEngine(String awg) throws Exception {
		System.loadLibrary("rook-awg");
		profile = awg;
		Config config = Config.parse(new ByteArrayInputStream(awg.getBytes(StandardCharsets.UTF_8)));
		// Exactly one peer is accepted; a profile with zero or several peers is rejected.
		if (config.getPeers().size() != 1) {
			throw new IOException("Use a single-server AmneziaWG profile");
		}
		VpnService.Builder builder = builder();
		for (InetNetwork address : config.getInterface().getAddresses()) {
			if (address.getAddress() instanceof Inet4Address) {
				builder.addAddress(address.getAddress(), address.getMask());
			}
		}
		for (InetAddress dns : config.getInterface().getDnsServers()) {
			if (dns instanceof Inet4Address) {
				builder.addDnsServer(dns);
			}
		}
		// The fallback is added when the list holds no IPv4 server, since IPv6 entries are skipped.
		if (config.getInterface().getDnsServers().stream().noneMatch(dns -> dns instanceof Inet4Address)) {
			builder.addDnsServer("1.1.1.1");
		}
		// Only the IPv4 default route is added, matching the IPv4-only addresses and DNS servers
		// above.
		builder.addRoute("0.0.0.0", 0);
		// The MTU defaults to 1280 when the profile sets none.
		builder.setMtu(config.getInterface().getMtu().orElse(1280));
		String userspace = config.toAwgUserspaceString();

		// This is checked after parsing but before establishing, so a stop that arrives meanwhile
		// creates no interface.
		if (stopping) {
			return;
		}
		try (ParcelFileDescriptor tun = builder.establish()) {
			if (tun == null) {
				throw new IOException("VPN interface unavailable");
			}
			tunnelGuard = ParcelFileDescriptor.dup(tun.getFileDescriptor());
			// detachFd passes ownership of the descriptor to the native engine, so closing tun at
			// the end of this block no longer closes it.
			handle = GoBackend.awgTurnOn("rookvpn", tun.detachFd(), userspace);
		}
		if (handle < 0) {
			throw new IOException("AmneziaWG engine did not start");
		}
		int v4 = GoBackend.awgGetSocketV4(handle);
		int v6 = GoBackend.awgGetSocketV6(handle);
		// The backend's outer UDP sockets must bypass the tunnel, or its own traffic would enter
		// it. Negative descriptors are skipped.
		if ((v4 >= 0 && !protectSocket(v4)) || (v6 >= 0 && !protectSocket(v6))) {
			throw new IOException("Could not protect VPN transport");
		}
		startedAt = SystemClock.elapsedRealtime();
		handshaken = false;
		lastHandshake = 0;
		record("AmneziaWG transport started; waiting for handshake");
		// The first check runs after 1 s, then 2 s after each previous one finishes.
		poll = worker.scheduleWithFixedDelay(this::check, 1, 2, TimeUnit.SECONDS);
	}

	private void check() {
		if (stopping || handle < 0) {
			return;
		}
		// Without an underlying network the handshake is not read, and the 45 s start deadline is
		// not applied on this tick.
		if (underlying == null) {
			state("reconnecting");
			return;
		}
		String awgState = GoBackend.awgGetConfig(handle);
		long handshake = 0;
		if (awgState != null) {
			// The dump is line-based key=value text. An unparsable handshake value leaves it at 0,
			// which counts as no handshake yet.
			for (String line : awgState.split("\n")) {
				if (line.startsWith("last_handshake_time_sec=")) {
					try {
						handshake = Long.parseLong(line.substring(line.indexOf('=') + 1));
					} catch (NumberFormatException ignored) {
					}
				}
			}
		}
		if (handshake > 0) {
			if (!handshaken) {
				handshaken = true;
				record("AmneziaWG handshake established");
			} else if (handshake > lastHandshake) {
				record("AmneziaWG handshake renewed");
			}
			lastHandshake = handshake;
			// Age is in wall-clock seconds. A handshake 200 s old shows reconnecting. One 250 s
			// old also triggers recovery if the last recovery was over 180 s ago on the monotonic
			// clock.
			long age = Math.max(0, System.currentTimeMillis() / 1000 - handshake);
			state(age < 180 ? "connected" : "reconnecting");
			long now = SystemClock.elapsedRealtime();
			if (age > 240 && now - lastRecovery > 180000) {
				lastRecovery = now;
				record("Handshake stale; recovering AmneziaWG transport");
				networkChanged();
			}
		} else if (SystemClock.elapsedRealtime() - startedAt > 45000) {
			fail(VpnDiagnosis.of("vpn_transport_unreachable"));
		}
	}

	@Override
	protected void networkChanged() {
		if (stopping || profile == null) {
			return;
		}
		record("Rebinding AmneziaWG transport");
		state("reconnecting");
		// The old guard is taken out before stopEngine, so it is closed only after startEngine has
		// set up the new interface.
		ParcelFileDescriptor old = tunnelGuard;
		tunnelGuard = null;
		try {
			stopEngine();
			startEngine(profile);
		} catch (Exception e) {
			record("AmneziaWG recovery failed: " + e.getClass().getSimpleName());
			fail("Could not reconnect AmneziaWG");
		} finally {
			if (old != null) {
				try {
					old.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	protected void stopEngine() {
		if (poll != null) {
			poll.cancel(false);
			poll = null;
		}
		// The handle is cleared before turnOff, so a check running meanwhile returns early instead
		// of querying a handle being shut down.
		int running = handle;
		handle = -1;
		if (running >= 0) {
			GoBackend.awgTurnOff(running);
		}
		if (tunnelGuard != null) {
			try {
				tunnelGuard.close();
			} catch (IOException ignored) {
			}
			tunnelGuard = null;
		}
	}
}
