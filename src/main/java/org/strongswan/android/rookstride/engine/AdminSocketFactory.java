/*
 * Opens the TCP sockets that JSch uses for SSH administration and keeps them out of the app's own
 * VPN tunnel. Loopback targets get a plain socket. Any other host goes through connect, which
 * hands a duplicate of each new socket's descriptor to the engine status providers, so a running
 * engine can protect it and report the network it sits on. Host names are then resolved on that
 * network, or by the system resolver when no engine claims the socket. AdminSocket ties the
 * descriptor view to its socket, so one close releases both.
 */
package org.strongswan.android.rookstride.engine;

import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.strongswan.android.rookstride.Ssh;

/** JSch socket factory whose remote sockets are protected from the app's own VPN tunnel. */
public final class AdminSocketFactory implements SocketFactory {
	private final Context context;

	private AdminSocketFactory(Context context) {
		// The application context is kept so the factory stored in Ssh.socketFactory holds no
		// activity.
		this.context = context.getApplicationContext();
	}

	public static void install(Context context) {
		Ssh.socketFactory = new AdminSocketFactory(context);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// Loopback targets need no protection, so they get a plain socket with a 12 s connect
		// timeout, and it is closed if connecting fails.
		if (host.equals("127.0.0.1") || host.equals("::1")) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), 12000);
				return socket;
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}
		return connect(host, port);
	}

	private Socket connect(String host, int port) throws IOException {
		IOException last = null;
		InetAddress[] addresses = null;
		// There are up to four attempts, one address each. With two resolved addresses, attempt 0
		// tries the first and attempt 1 the second, then the last error is thrown. Only the first
		// four addresses of a longer list are ever tried.
		for (int attempt = 0; attempt < 4; ++attempt) {
			AdminSocket socket = new AdminSocket();
			try {
				// Binding to an ephemeral local port first gives the socket a descriptor that can
				// be protected before it connects.
				socket.bind(new InetSocketAddress(0));
				socket.view = ParcelFileDescriptor.fromSocket(socket);
				Network network = null;
				// The duplicate is handed to the running engine, then closed here.
				try (ParcelFileDescriptor duplicate = socket.view.dup()) {
					if (duplicate == null) {
						throw new IOException("Could not prepare SSH transport");
					}
					Bundle details = new Bundle();
					details.putParcelable("socket", duplicate);
					// Engines are asked in this order and the first that reports present decides.
					// If that engine reports the socket as not protected, the attempt fails rather
					// than connecting without protection.
					for (String engine : new String[] {"awg", "xray", "openvpn", "routes"}) {
						Bundle status = context.getContentResolver().call(
							Uri.parse("content://" + context.getPackageName() + ".engine." + engine), "protect", null,
							details);
						if (status != null && status.getBoolean("present")) {
							if (!status.getBoolean("protected")) {
								throw new IOException("Could not protect administrator connection");
							}
							network = status.getParcelable("network");
							break;
						}
					}
				}
				// Names are resolved once, on the protected network when an engine reported one,
				// and later attempts reuse the result.
				if (addresses == null) {
					addresses = network == null ? InetAddress.getAllByName(host) : network.getAllByName(host);
				}
				if (addresses.length == 0) {
					throw new UnknownHostException(host);
				}
				if (attempt >= addresses.length) {
					socket.close();
					break;
				}
				// Each address gets 6 s to accept the connection.
				socket.connect(new InetSocketAddress(addresses[attempt], port), 6000);
				socket.setTcpNoDelay(true);
				return socket;
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				// Non-I/O failures are wrapped and end the loop at once. An I/O failure moves on
				// to the next address, unless the addresses were never resolved or none remain.
				if (!(e instanceof IOException)) {
					throw new IOException("SSH transport unavailable", e);
				}
				last = (IOException) e;
				if (addresses == null || attempt + 1 >= addresses.length) {
					throw last;
				}
			}
		}
		throw last == null ? new IOException("No SSH address answered") : last;
	}

	@Override
	public InputStream getInputStream(Socket socket) throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream(Socket socket) throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * This socket's close also closes the descriptor view made from it, so the view never outlives
	 * the connection.
	 */
	private static final class AdminSocket extends Socket {
		ParcelFileDescriptor view;

		@Override
		public synchronized void close() throws IOException {
			try {
				super.close();
			} finally {
				if (view != null) {
					try {
						view.close();
					} catch (IOException ignored) {
					}
					view = null;
				}
			}
		}
	}
}
