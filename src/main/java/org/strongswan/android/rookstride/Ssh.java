/*
 * Opens one SSH session to a server, either directly or through at most one relay by way of a
 * local port forward, and accepts the server's host key only when its SHA-256 fingerprint matches
 * the pinned value. Connection failures are sorted into typed exceptions that the caller can show
 * or act on. Most actions upload a zip over SFTP into a random /tmp stage, extract it, run a
 * Python script as root (directly or through sudo -n) with the request JSON on stdin, and then
 * unwrap the JSON envelope that comes back. Before certain actions the class first installs a
 * hash-checked runtime and gets public components ready through ArtifactBridge, using artifactPeer
 * as a second source when it is set. The static sources must be set before any action that needs
 * them.
 */
package org.strongswan.android.rookstride;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class Ssh implements AutoCloseable {
    /**
     * Read once into a local in ensureArtifacts, so a concurrent change does not affect a transfer
     * already under way; it is checked for null only when some component is actually required.
     */
    public static volatile ArtifactBridge.Source artifactSource;
    /**
     * Used only for direct connections, because a relayed session connects to a forwarded port on
     * 127.0.0.1.
     */
    public static volatile SocketFactory socketFactory;
    /**
     * Supplies the runtime metadata and archive for ensureRuntime; null fails only when a worker
     * protocol needs the runtime.
     */
    public static volatile RuntimeSource runtimeSource;
    /**
     * Optional second session that ensureArtifacts offers to ArtifactBridge as a peer endpoint;
     * failures on it are reported as PeerUnavailable instead of failing the whole action.
     */
    Ssh artifactPeer;
    private final Session session;

    /**
     * The message is chosen by whether the relay itself authenticated; the host fields are empty
     * strings unless they pass InputRules.host.
     */
    public static final class Unreachable extends IOException {
        public final String targetHost;
        public final String relayHost;
        public final boolean relayAuthenticated;
        public Unreachable(Throwable cause) {
            this(cause, null, false);
        }
        public Unreachable(Throwable cause, Gateway node, boolean authenticatedRelay) {
            super(authenticatedRelay ? "The relay server answered, but SSH to the destination through it failed. Check the connection between the servers and SSH forwarding." : "This phone could not establish SSH to the server. Check its address, SSH port and network access.", cause);
            targetHost = diagnosticHost(node);
            Gateway relay = node == null ? null : node.sshRelay;
            relayHost = diagnosticHost(relay);
            relayAuthenticated = authenticatedRelay;
        }
    }
    /**
     * Raised only when the JSch failure text contains an authentication failure and no host-key or
     * transport cause was found first.
     */
    public static final class SignInRejected extends IOException {
        public final String targetHost;
        public SignInRejected(Throwable cause) {
            this(cause, null);
        }
        public SignInRejected(Throwable cause, Gateway node) {
            super("The server rejected its administrator sign-in. Check the saved SSH username and password.", cause);
            targetHost = diagnosticHost(node);
        }
    }

    /**
     * Returns "" for a missing node or a host that fails InputRules.host, so diagnostics never
     * carry an unvalidated host string.
     */
    private static String diagnosticHost(Gateway node) {
        return node == null || !InputRules.host(node.get("host")) ? "" : node.get("host");
    }
    /**
     * Carries the key the server presented; changed is false when nothing was pinned yet, which
     * means first-use verification, and true when a pin existed and differed.
     */
    public static final class HostTrust extends Exception {
        public final String fingerprint;
        public final Gateway node;
        public final boolean changed;
        public HostTrust(String fingerprint, boolean changed) {
            this(fingerprint, changed, null);
        }
        public HostTrust(String fingerprint, boolean changed, Gateway node) {
            super(changed ? "Server SSH identity changed" : "Verify this server's SSH identity");
            this.fingerprint = fingerprint;
            this.changed = changed;
            this.node = node;
        }
    }
    /**
     * Fallback for any connect failure that is not a host-key mismatch, a network failure or a
     * rejected sign-in.
     */
    public static final class HandshakeFailure extends IOException {
        public HandshakeFailure(Throwable cause) {
            super("SSH could not complete its secure connection. If another VPN is active, it must allow access to this server. Check Android’s VPN and lockdown settings.", cause);
        }
    }

    /**
     * Digests the raw key blob and encodes it as unpadded Base64; a 32-byte digest gives 43
     * characters after the "SHA256:" prefix.
     */
    public static String fingerprint(byte[] key) throws Exception {
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(key));
    }

    /**
     * Builds the relay first when one is configured, connects, and on failure closes everything
     * before turning the JSch error into one of the typed exceptions above.
     */
    public Ssh(Gateway node) throws Exception {
        // Remembers transport errors that JSch only reports through its logger during authentication.
        AtomicReference<Throwable> authenticationTransportFailure = new AtomicReference<>();
        JSch jsch = new JSch();
        // Only the three-argument log overload records anything, and only causes that unreachable
        // accepts; the constructor reads this later when connect failed with a less specific
        // error.
        jsch.setInstanceLogger(new Logger() {
            @Override public boolean isEnabled(int level) { return level >= Logger.WARN; }
            @Override public void log(int level, String message) {}
            @Override public void log(int level, String message, Throwable cause) {
                if (cause != null && unreachable(cause)) authenticationTransportFailure.set(cause);
            }
        });
        // With a private key, sshPassword serves as the key's passphrase rather than as a login
        // password.
        if (!node.privateKey.isEmpty())
            jsch.addIdentity("rookstride", node.privateKey.getBytes(StandardCharsets.UTF_8), null,
                    node.sshPassword.getBytes(StandardCharsets.UTF_8));
        // An empty value means nothing is pinned, and the check below then reports the key as not
        // included.
        String expected = node.get("fingerprint");
        // A one-element array lets the anonymous repository record the presented fingerprint for
        // the catch block to read after connect fails.
        String[] presented = new String[1];
        // Only the pinned fingerprint is trusted; an unpinned key is reported so the user can verify it.
        jsch.setHostKeyRepository(new HostKeyRepository() {
            public String getKnownHostsRepositoryID() { return "Rookstride encrypted vault"; }
            // Since StrictHostKeyChecking is yes, both NOT_INCLUDED and CHANGED make connect fail,
            // and the catch block then raises HostTrust with the recorded fingerprint. A digest
            // error returns CHANGED without recording anything.
            public int check(String host, byte[] key) {
                try { presented[0] = fingerprint(key); } catch (Exception e) { return CHANGED; }
                if (expected.isEmpty()) return NOT_INCLUDED;
                return expected.equals(presented[0]) ? OK : CHANGED;
            }
            // The repository never stores keys; the pin lives only in the node, so each connection
            // is checked against that pin alone.
            public void add(HostKey hostkey, UserInfo info) {}
            public void remove(String host, String type) {}
            public void remove(String host, String type, byte[] key) {}
            public HostKey[] getHostKey() { return new HostKey[0]; }
            public HostKey[] getHostKey(String host, String type) { return new HostKey[0]; }
        });
        // Only a single hop is allowed: the relay's own node must not have a relay.
        if (node.sshRelay != null && node.sshRelay.sshRelay != null) throw new IOException("Only one SSH relay is supported");
        // Built recursively, so the relay's own host-key, sign-in and network failures surface
        // from this call carrying the relay node.
        relay = node.sshRelay == null ? null : new Ssh(node.sshRelay);
        int port = node.port();
        String host = node.get("host"), destination = "127.0.0.1";
        if (relay == null) destination = host;
        else {
            try {
                port = relay.session.setPortForwardingL("127.0.0.1", 0, host, port);
            } catch (Exception e) {
                // Closes the relay before rethrowing so that its session is not left open when
                // forwarding fails.
                relay.close(); throw e;
            }
        }
        session = jsch.getSession(node.get("admin"), destination, port);
        if (socketFactory != null && relay == null) session.setSocketFactory(socketFactory);
        // Password authentication is used only when no key identity was added.
        if (node.privateKey.isEmpty()) session.setPassword(node.sshPassword);
        session.setConfig("StrictHostKeyChecking", "yes");
        // Restricts the negotiated host key algorithm to ECDSA P-256 when the node records that
        // type, so the server presents the key of the kind recorded for it.
        if (node.get("sshKeyType").equals("ecdsa-sha2-nistp256")) session.setConfig("server_host_key", "ecdsa-sha2-nistp256");
        // Offers exactly one method, matching how credentials were attached above.
        session.setConfig("PreferredAuthentications", node.privateKey.isEmpty() ? "password" : "publickey");
        // Read timeout of 20 s and a keepalive every 15 s; the connect call itself allows 12 s.
        session.setTimeout(20_000); session.setServerAliveInterval(15_000);
        try {
            session.connect(12_000);
        } catch (JSchException e) {
            // Cleanup happens before classification, so every exception thrown below leaves no
            // session or relay open.
            session.disconnect();
            if (relay != null) relay.close();
            // A presented key that differs from the pin takes priority. An empty pin gives
            // changed=false; a matching key falls through to the checks below.
            if (presented[0] != null && !presented[0].equals(expected)) throw new HostTrust(presented[0], !expected.isEmpty(), node);
            if (unreachable(e)) throw new Unreachable(e, node, relay != null);
            // Covers network failures that JSch reported only through the logger while the
            // top-level exception looked like something else.
            if (authenticationTransportFailure.get() != null) throw new Unreachable(authenticationTransportFailure.get(), node, relay != null);
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("Auth fail") || message.contains("USERAUTH fail")) throw new SignInRejected(e, node);
            throw new HandshakeFailure(e);
        }
    }

    /**
     * Runs one command on an exec channel, writes stdin and then closes it so the remote side sees
     * end of input, and polls output until the channel closes. Stderr is discarded. Output is
     * capped at 2 MiB and the run at 120 s.
     */
    public String execute(String command, String stdin) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        channel.setErrStream(new OutputStream() {
            @Override public void write(int value) {}
            @Override public void write(byte[] value, int offset, int length) {}
        });
        InputStream input = channel.getInputStream();
        OutputStream output = channel.getOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            channel.connect(CHANNEL_OPEN_TIMEOUT_MS);
            if (stdin != null) output.write(stdin.getBytes(StandardCharsets.UTF_8));
            output.close();
            byte[] buffer = new byte[8192];
            long deadline = System.nanoTime() + 120_000_000_000L;
            while (true) {
                // Polling available() means the loop never blocks on read, so the deadline check
                // below always gets its turn.
                while (input.available() > 0) {
                    int count = input.read(buffer); if (count < 0) break; out.write(buffer, 0, count);
                    // 2_097_152 bytes is 2 MiB; the check runs after each write of up to 8192
                    // bytes.
                    if (out.size() > 2_097_152) throw new IOException("Server response is too large");
                }
                // Leaves the loop only once the channel has closed and all buffered output has
                // been read, so no trailing bytes are lost.
                if (channel.isClosed() && input.available() == 0) break;
                if (System.nanoTime() > deadline) throw new SocketTimeoutException("Server command timed out");
                Thread.sleep(25);
            }
            String text = out.toString("UTF-8").trim();
            // A nonzero exit still returns text that starts with "{", so response() can report the
            // server's own error message.
            if (channel.getExitStatus() != 0) {
                if (text.startsWith("{")) return text;
                throw new IOException("The server could not run this command. Check root or passwordless sudo access and gateway enrollment.");
            }
            return text;
        } finally { channel.disconnect(); }
    }
    /**
     * Costs one extra round trip per call. Uid 0 needs no prefix; otherwise sudo -n fails at once
     * instead of waiting for a password prompt.
     */
    private String rootPrefix() throws Exception { return execute("id -u", null).trim().equals("0") ? "" : "sudo -n "; }
    public JSONObject admin(JSONObject request) throws Exception {
        // The helper reads the request JSON from stdin and answers with the ok/result envelope.
        return response(execute(rootPrefix() + "/usr/local/sbin/rookstride-admin", request.toString()));
    }
    public JSONObject access(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/access_install.py");
    }
    public JSONObject access(JSONObject request) throws Exception {
        return response(execute(rootPrefix() + "/usr/local/sbin/rookstride-access", request.toString()));
    }
    public JSONObject probe() throws Exception {
        // Reports OS id and version, a hash of the machine id, which helper files exist, and the
        // newest job status by modification time.
        String command = "import json,pathlib; d=dict(x.split('=',1) for x in pathlib.Path('/etc/os-release').read_text().splitlines() if '=' in x); j=sorted(pathlib.Path('/var/lib/rookstride/jobs').glob('*/status.json'),key=lambda p:p.stat().st_mtime); print(json.dumps({'machine':__import__('hashlib').sha256(pathlib.Path('/etc/machine-id').read_bytes()).hexdigest(), 'pair_helper':pathlib.Path('/opt/rookstride-pair/server/pair.py').exists(), 'pair_bundle':json.loads(pathlib.Path('/etc/rookstride-pair/manifest.json').read_text()).get('bundle','') if pathlib.Path('/etc/rookstride-pair/manifest.json').exists() else '', 'os':d.get('ID','').strip(chr(34)), 'version':d.get('VERSION_ID','').strip(chr(34)), 'helper':pathlib.Path('/usr/local/sbin/rookstride-admin').exists(), 'gateway':pathlib.Path('/etc/single-vps-vpn/network.env').exists(), 'existing':pathlib.Path('/etc/ipsec.conf').exists(), 'job':json.loads(j[-1].read_text()) if j else None}))";
        // Parsed directly instead of through response(), because the probe prints a plain object
        // with no ok/result envelope.
        return new JSONObject(execute(rootPrefix() + "python3 -c " + InputRules.quote(command), null));
    }
    public JSONObject deploy(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/deploy.py start");
    }
    public JSONObject pairStart(InputStream bundle, JSONObject request) throws Exception {
        ensureRuntime(request);
        return bundledAction(bundle, request, "server/pair.py");
    }
    /**
     * Order matters: runtime, then components with no package root (so the local endpoint uploads
     * its own bundle), then the dispatch hook, and only then the installed script.
     */
    public JSONObject pair(JSONObject request) throws Exception {
        ensureRuntime(request);
        ensureArtifacts("pair", request, null);
        ArtifactBridge.beforeDispatch();
        return response(execute(rootPrefix() + "python3 /opt/rookstride-pair/server/pair.py", request.toString()));
    }
    public JSONObject entryMigration(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/entry_migration.py");
    }
    public JSONObject recovery(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/recovery.py");
    }
    public JSONObject lifecycle(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/lifecycle.py");
    }
    public JSONObject maintenance(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/maintenance.py");
    }
    public JSONObject engineUpdates(InputStream bundle, JSONObject request) throws Exception {
        // Preparing the routes group needs the runtime, so a synthetic request with action start
        // and protocol hysteria2 gets past ensureRuntime's action gate. It then installs the
        // runtime only if SingleProtocols marks that protocol as a worker.
        if (request.optString("action").equals("prepare") && request.optString("group").equals("routes"))
            ensureRuntime(new JSONObject().put("action", "start").put("protocol", "hysteria2"));
        return bundledAction(bundle, request, "server/engine_updates.py");
    }

    public JSONObject engineUpdates(JSONObject request) throws Exception {
        // getString throws when the operation key is absent; the value is validated before it is
        // placed in a path.
        String job = request.getString("operation");
        if (!InputRules.job(job)) throw new IOException("Invalid engine update identifier");
        String root = "/var/lib/rookstride-engine-updates/" + job;
        // Runs the staged script if it exists, and otherwise prints a not-started envelope, so
        // response() returns state "not-started" instead of failing.
        String command = "import pathlib,runpy,json,sys; p=pathlib.Path(sys.argv[1]); "
                + "runpy.run_path(str(p),run_name='__main__') if p.is_file() else "
                + "print(json.dumps({'ok':True,'result':{'state':'not-started','phase':'No runtime operation has started'}}))";
        return response(execute(rootPrefix() + "python3 -c " + InputRules.quote(command)
                + " " + InputRules.quote(root + "/source/server/engine_updates.py"), request.toString()));
    }
    public JSONObject reinstall(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "reinstall/run.py");
    }
    public JSONObject reinstall(JSONObject request) throws Exception {
        // Validated first because the job id is concatenated into the script path without quoting.
        String job = request.getString("job");
        if (!InputRules.job(job)) throw new IOException("Invalid OS reinstall job");
        return response(execute(rootPrefix() + "python3 /var/lib/rookstride-reinstall/" + job + "/adapter/run.py",
                request.toString()));
    }

    public JSONObject reset(InputStream bundle, JSONObject request) throws Exception {
        return bundledAction(bundle, request, "server/reset.py");
    }
    public JSONObject single(InputStream bundle, JSONObject request) throws Exception {
        ensureRuntime(request);
        return bundledAction(bundle, request, "single/run.py");
    }
    public JSONObject single(JSONObject request) throws Exception {
        ensureRuntime(request);
        ensureArtifacts("single", request, null);
        ArtifactBridge.beforeDispatch();
        // Prefers the script installed with the pair package when its manifest exists, and
        // otherwise uses the standalone install.
        String bootstrap = "import pathlib,runpy; p='/opt/rookstride-pair/single/run.py' if "
                + "pathlib.Path('/etc/rookstride-pair/manifest.json').is_file() else "
                + "'/opt/rookstride-single/current/single/run.py'; runpy.run_path(p,run_name='__main__')";
        return response(execute(rootPrefix() + "python3 -c " + InputRules.quote(bootstrap), request.toString()));
    }
    /**
     * Makes sure the routes runtime for the server's architecture exists on the server, with
     * matching hashes, before any worker-protocol action runs, and skips the upload when the probe
     * already reports it ready.
     */
    private void ensureRuntime(JSONObject request) throws Exception {
        String action = request.optString("action");
        String protocol = request.optString("protocol");
        // Only these four actions can start or change workers; any other action returns without
        // touching the server.
        if (action.equals("start") || action.equals("bootstrap") || action.equals("add-user") || action.equals("remove-user")) {
            // With a role, the protocol is read from that role's key: "exit" reads exit_protocol
            // and anything else reads entry_protocol. Without a role, the top-level protocol is
            // used.
            String selected = request.has("role")
                    ? request.optString(request.optString("role").equals("exit") ? "exit_protocol" : "entry_protocol")
                    : protocol;
            // An entry server also needs the runtime when its exit uses a worker protocol, even if
            // its own protocol does not.
            boolean entryRoutes = request.optString("role").equals("entry")
                    && SingleProtocols.from(request.optString("exit_protocol")).worker();
            if (!SingleProtocols.from(selected).worker() && !entryRoutes) return;
            RuntimeSource source = runtimeSource;
            if (source == null) throw new IOException("The verified server runtime is missing from this app build");
            // Runs without the root prefix, since reading the machine type needs no privilege.
            String architecture = execute("uname -m", null).trim();
            if (!architecture.equals("x86_64") && !architecture.equals("aarch64"))
                throw new IOException("Use an x86_64 or ARM64 server");
            // Assets are looked up by the exact uname string, so only "x86_64" and "aarch64" can
            // reach this point.
            JSONObject asset = source.metadata().getJSONObject("assets").getJSONObject(architecture);
            // The hash becomes a directory name on the server, so it must be exactly 64 lowercase
            // hex characters.
            if (!asset.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Invalid runtime identity");
            // Ready only when the hash directory is not a symlink and both files are regular, not
            // symlinks, and hash to the expected values.
            String probe = "import pathlib,hashlib,json,sys; a=json.load(sys.stdin); p=pathlib.Path('/opt/rookstride-routes')/a['sha256']; "
                    + "print(json.dumps({'ready':all(not (p/n).is_symlink() and (p/n).is_file() and hashlib.sha256((p/n).read_bytes()).hexdigest()==a[k] "
                    + "for n,k in [('rook-routes','sha256'),('libcronet.so','library_sha256')]) and not p.is_symlink()}))";
            JSONObject preparation = new JSONObject(execute(rootPrefix() + "python3 -c " + InputRules.quote(probe), asset.toString()));
            if (preparation.optBoolean("ready")) return;
            // A UUID without dashes gives 32 hex characters, a name that will not collide with
            // another concurrent stage.
            String stage = "/tmp/rookstride-" + UUID.randomUUID().toString().replace("-", "");
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            // The runtime stream is closed by try-with-resources, and the channel is disconnected
            // even if mkdir or put fails.
            try (InputStream runtime = source.open(architecture)) {
                sftp.connect(CHANNEL_OPEN_TIMEOUT_MS); sftp.mkdir(stage); sftp.chmod(0700, stage);
                sftp.put(runtime, stage + "/runtime.tar.gz"); sftp.chmod(0600, stage + "/runtime.tar.gz");
            } finally { sftp.disconnect(); }
            try {
                // The installer checks the archive's size and hash, requires a root-owned 0700
                // root that is not a symlink, extracts exactly two members into a temporary
                // directory with per-file size and hash checks, and renames that directory into
                // place in one step. The temporary directory is removed if anything fails.
                String code = "import pathlib,hashlib,json,sys,tarfile,os,secrets,shutil\n"
                        + "a=json.load(sys.stdin); stage=pathlib.Path(sys.argv[1]); data=(stage/'runtime.tar.gz').read_bytes()\n"
                        + "assert len(data)==a['archive_bytes'] and hashlib.sha256(data).hexdigest()==a['archive_sha256']\n"
                        + "root=pathlib.Path('/opt/rookstride-routes'); assert not root.is_symlink(); root.mkdir(mode=0o700,exist_ok=True); assert root.stat().st_uid==0; root.chmod(0o700)\n"
                        + "target=root/a['sha256']; assert not target.exists() and not target.is_symlink(); temporary=root/('.upload-'+secrets.token_hex(16)); temporary.mkdir(mode=0o700)\n"
                        + "try:\n"
                        + " with tarfile.open(stage/'runtime.tar.gz') as archive:\n"
                        + "  members=archive.getmembers(); assert len(members)==2 and {m.name for m in members}=={'rook-routes','libcronet.so'}\n"
                        + "  for m in members:\n"
                        + "   key='sha256' if m.name=='rook-routes' else 'library_sha256'; size='bytes' if m.name=='rook-routes' else 'library_bytes'; assert m.isfile() and m.size==a[size] and 0<m.size<96*1024*1024\n"
                        + "   value=archive.extractfile(m).read(); assert hashlib.sha256(value).hexdigest()==a[key]; file=temporary/m.name; file.write_bytes(value); file.chmod(0o700)\n"
                        + " os.rename(temporary,target)\n"
                        + "finally:\n if temporary.exists():shutil.rmtree(temporary)\n"
                        + "print('ready')\n";
                // Asset metadata goes on stdin and the stage path goes as a quoted argument.
                execute(rootPrefix() + "python3 -c " + InputRules.quote(code) + " " + InputRules.quote(stage), asset.toString());
            } finally {
                // Removes only paths that InputRules.stage accepts; cleanup errors are swallowed
                // so they do not replace the original exception.
                if (InputRules.stage(stage)) try { execute("rm -rf -- " + InputRules.quote(stage), null); } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Uploads the bundle into a fresh 0700 stage, extracts it after refusing any entry with an
     * absolute path or "..", prepares components using the extracted package, runs the given
     * script with the request on stdin, and always tries to remove the stage.
     */
    private JSONObject bundledAction(InputStream bundle, JSONObject request, String script) throws Exception {
        String job = UUID.randomUUID().toString();
        String stage = "/tmp/rookstride-" + job.replace("-", "");
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        try {
            sftp.connect(CHANNEL_OPEN_TIMEOUT_MS);
            sftp.mkdir(stage); sftp.chmod(0700, stage); sftp.put(bundle, stage + "/bundle.zip"); sftp.chmod(0600, stage + "/bundle.zip");
        } finally { sftp.disconnect(); }
        try {
            execute("python3 -c " + InputRules.quote("import sys,zipfile,pathlib; p=pathlib.Path(sys.argv[1]); z=zipfile.ZipFile(p/'bundle.zip'); assert all(not pathlib.PurePosixPath(n).is_absolute() and '..' not in pathlib.PurePosixPath(n).parts for n in z.namelist()); z.extractall(p/'package')") + " " + InputRules.quote(stage), null);
            // Only these three scripts map to a component kind; every other script passes "" to
            // ensureArtifacts, and ArtifactBridge.required decides what that means.
            String kind = script.equals("single/run.py") ? "single" : script.equals("server/pair.py") ? "pair" : script.equals("server/deploy.py start") ? "deploy" : "";
            ensureArtifacts(kind, request, stage + "/package");
            ArtifactBridge.beforeDispatch();
            // The script string is appended unquoted, so "server/deploy.py start" passes start as
            // the script's first argument.
            return response(execute(rootPrefix() + "python3 " + stage + "/package/" + script, request.toString()));
        } finally {
            if (InputRules.stage(stage)) try { execute("rm -rf -- " + InputRules.quote(stage), null); } catch (Exception ignored) {}
        }
    }

    /**
     * metadata() supplies "assets" keyed by architecture; ensureRuntime closes the stream returned
     * by open().
     */
    public interface RuntimeSource {
        JSONObject metadata() throws Exception;
        InputStream open(String architecture) throws Exception;
    }

    /**
     * A single daemon thread shared by every session runs the transfer timeouts and does not keep
     * the process alive.
     */
    private static final ScheduledThreadPoolExecutor ARTIFACT_TIMEOUT =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "rookstride-public-transfer");
                thread.setDaemon(true);
                return thread;
            });
    private static final int CHANNEL_OPEN_TIMEOUT_MS = 30_000;

    // Aborts a stalled public component transfer by disconnecting its channel.
    private static ScheduledFuture<?> artifactTimeout(Channel channel) {
        // When it fires, the disconnect makes the blocked transfer fail; callers cancel this
        // future once the transfer ends.
        return ARTIFACT_TIMEOUT.schedule(channel::disconnect, 3L, TimeUnit.MINUTES);
    }

    static {
        // Cancelled timeouts are dropped from the queue at once instead of staying there for three
        // minutes.
        ARTIFACT_TIMEOUT.setRemoveOnCancelPolicy(true);
    }

    private static boolean unreachable(Throwable cause) {
        // Walks the whole cause chain for network exception types before falling back to matching
        // the top-level message text.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof ConnectException || current instanceof NoRouteToHostException
                    || current instanceof SocketTimeoutException || current instanceof UnknownHostException) return true;
        }
        // Only the outermost message is matched, so a phrase that appears only in a nested cause
        // is not seen here.
        String text = cause.getMessage();
        return text != null && (text.contains("timeout: socket is not established")
                || text.contains("Connection refused") || text.contains("Connection timed out")
                || text.contains("No route to host") || text.contains("connection is closed by foreign host")
                || text.contains("Connection reset"));
    }

    /**
     * Only a 32-character lowercase hex nonce and a listed asset id can form this path, which is
     * later passed to rm -rf.
     */
    private static String artifactStage(String nonce, String asset) throws IOException {
        if (!nonce.matches("[a-f0-9]{32}")
                || (!asset.equals("adguard") && !asset.equals("xray") && !asset.equals("trusttunnel"))) {
            throw new IOException("Invalid public component upload identity.");
        }
        // The asset id is validated but is not part of the path; the 32-hex nonce alone names the
        // directory.
        return "/tmp/rookstride-artifact-" + nonce;
    }

    /**
     * Bound to an Ssh instance, so peerSsh.new creates an endpoint that runs on the peer's
     * session. A null packageRoot makes it upload and own its own bundle, and close removes only a
     * stage it owns.
     */
    private final class ArtifactEndpoint implements ArtifactBridge.Endpoint {
        private final ArtifactBridge.Source source;
        private final boolean optionalPeer;
        private String packageRoot;
        private String ownedStage;
        private JSONObject observed;

        ArtifactEndpoint(ArtifactBridge.Source source, String packageRoot, boolean optionalPeer) {
            this.source = source; this.packageRoot = packageRoot; this.optionalPeer = optionalPeer;
        }

        /**
         * Transport failures become PeerUnavailable on an optional peer and UnknownResult locally;
         * every other error passes through unchanged.
         */
        private Exception transport(Exception cause) {
            if (cause instanceof JSchException || unreachable(cause)) {
                return optionalPeer ? new ArtifactBridge.PeerUnavailable(cause)
                        : new ArtifactBridge.UnknownResult(cause);
            }
            return cause;
        }

        /**
         * Measured once per endpoint and returned as a copy, so callers cannot change the cached
         * value. It runs without the root prefix, and cache_readable reports whether the login
         * user is root.
         */
        @Override public JSONObject identity() throws Exception {
            if (observed == null) {
                try {
                    observed = new JSONObject(execute("python3 -c " + InputRules.quote(
                            "import pathlib,platform,hashlib,json,os;print(json.dumps({'architecture':platform.machine(),"
                                    + "'machine':hashlib.sha256(pathlib.Path('/etc/machine-id').read_bytes()).hexdigest(),"
                                    + "'cache_readable':os.geteuid()==0}))"), null));
                } catch (Exception cause) {
                    throw transport(cause);
                }
            }
            return new JSONObject(observed.toString());
        }

        private void packageReady() throws Exception {
            // Skipped when bundledAction already extracted a package, or after a previous call set
            // the root.
            if (packageRoot != null) return;
            ownedStage = "/tmp/rookstride-" + UUID.randomUUID().toString().replace("-", "");
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            ScheduledFuture<?> timeout = artifactTimeout(sftp);
            try (InputStream bundle = source.openBundle()) {
                sftp.connect(CHANNEL_OPEN_TIMEOUT_MS);
                sftp.mkdir(ownedStage); sftp.chmod(0700, ownedStage);
                sftp.put(bundle, ownedStage + "/bundle.zip"); sftp.chmod(0600, ownedStage + "/bundle.zip");
            } finally { timeout.cancel(false); sftp.disconnect(); }
            execute("python3 -c " + InputRules.quote("import sys,zipfile,pathlib; p=pathlib.Path(sys.argv[1]); z=zipfile.ZipFile(p/'bundle.zip'); assert all(not pathlib.PurePosixPath(n).is_absolute() and '..' not in pathlib.PurePosixPath(n).parts for n in z.namelist()); z.extractall(p/'package')") + " " + InputRules.quote(ownedStage), null);
            packageRoot = ownedStage + "/package";
        }

        /**
         * Runs the bridge script from the package with root and the request on stdin. Parsing
         * happens outside the try, so a server error envelope surfaces as ServerActionException
         * instead of a transport error.
         */
        @Override public JSONObject request(JSONObject value) throws Exception {
            String output;
            try {
                packageReady();
                output = execute(rootPrefix() + "python3 "
                        + InputRules.quote(packageRoot + "/single/artifact_bridge.py"), value.toString());
            } catch (Exception cause) {
                throw transport(cause);
            }
            return response(output);
        }

        /**
         * The local file is verified against the catalog before any upload. The progress monitor
         * stops the transfer on interrupt, after 180 s, or once more bytes than the catalog size
         * have been sent; the three-minute channel timeout also applies.
         */
        @Override public void upload(PublicArtifactCatalog.Asset asset, String nonce, File file) throws Exception {
            ArtifactDownloader.verify(file, asset);
            String stage = artifactStage(nonce, asset.id);
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            ScheduledFuture<?> timeout = artifactTimeout(sftp);
            try (InputStream input = new FileInputStream(file)) {
                sftp.connect(CHANNEL_OPEN_TIMEOUT_MS); sftp.mkdir(stage); sftp.chmod(0700, stage);
                sftp.put(input, stage + "/" + asset.id, new SftpProgressMonitor() {
                    long sent;
                    final long deadline = System.nanoTime() + 180_000_000_000L;
                    @Override public void init(int operation, String source, String destination, long maximum) {}
                    @Override public boolean count(long bytes) {
                        sent += bytes;
                        return !Thread.currentThread().isInterrupted() && System.nanoTime() <= deadline
                                && sent <= asset.bytes;
                    }
                    @Override public void end() {}
                }, ChannelSftp.OVERWRITE);
                sftp.chmod(0600, stage + "/" + asset.id);
            } finally { timeout.cancel(false); sftp.disconnect(); }
        }

        /**
         * Returns a stream over the peer's cached copy. On success the SFTP channel and timeout
         * stay live until the caller closes the stream; on every failure path they are released
         * here.
         */
        @Override public InputStream cached(PublicArtifactCatalog.Asset asset) throws Exception {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            ScheduledFuture<?> timeout = artifactTimeout(sftp);
            try {
                sftp.connect(CHANNEL_OPEN_TIMEOUT_MS);
                String remote = "/var/cache/rookstride/artifacts/" + asset.sha256;
                // lstat does not follow links, so a symlink is seen as a symlink here.
                SftpATTRS attributes = sftp.lstat(remote);
                // The cached copy must be a root-owned regular file, not writable by group or others.
                if (!attributes.isReg() || attributes.isLink() || attributes.getUId() != 0
                        || (attributes.getPermissions() & 022) != 0 || attributes.getSize() != asset.bytes) {
                    throw new IOException("The other server's public component has an unexpected file identity.");
                }
                InputStream remoteInput = sftp.get(remote);
                return new FilterInputStream(remoteInput) {
                    @Override public int read() throws IOException {
                        try { return super.read(); } catch (IOException cause) {
                            throw new ArtifactBridge.PeerUnavailable(cause);
                        }
                    }
                    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                        try { return super.read(buffer, offset, length); } catch (IOException cause) {
                            throw new ArtifactBridge.PeerUnavailable(cause);
                        }
                    }
                    @Override public void close() throws IOException {
                        try { super.close(); } finally { timeout.cancel(false); sftp.disconnect(); }
                    }
                };
            } catch (SftpException cause) {
                timeout.cancel(false); sftp.disconnect();
                // These cases mean the peer cannot supply the file, so ArtifactBridge can fall
                // back to another source; any other SFTP error is rethrown as is.
                if (cause.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || cause.id == ChannelSftp.SSH_FX_PERMISSION_DENIED
                        || cause.id == ChannelSftp.SSH_FX_NO_CONNECTION || cause.id == ChannelSftp.SSH_FX_CONNECTION_LOST) {
                    throw new ArtifactBridge.PeerUnavailable(cause);
                }
                throw cause;
            } catch (JSchException cause) { timeout.cancel(false); sftp.disconnect(); throw new ArtifactBridge.PeerUnavailable(cause); }
            catch (Exception cause) { timeout.cancel(false); sftp.disconnect(); throw cause; }
        }

        @Override public void clean(String nonce, String asset) throws Exception {
            // artifactStage validates both values before the path reaches rm -rf.
            execute("rm -rf -- " + InputRules.quote(artifactStage(nonce, asset)), null);
        }

        @Override public void close() {
            // A stage passed in by bundledAction is not owned, so that method's own cleanup
            // removes it instead.
            if (ownedStage != null && InputRules.stage(ownedStage)) {
                try { execute("rm -rf -- " + InputRules.quote(ownedStage), null); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Does nothing when no components are required. Otherwise it requires the catalog source and
     * pairs a local endpoint with an optional peer endpoint; try-with-resources skips a null peer
     * and closes both, removing their owned stages.
     */
    private void ensureArtifacts(String kind, JSONObject request, String packageRoot) throws Exception {
        List<String> needed = ArtifactBridge.required(kind, request);
        if (needed.isEmpty()) return;
        ArtifactBridge.Source source = artifactSource;
        if (source == null) throw new IOException("The verified public component catalog is missing from this app build.");
        Ssh peerSsh = artifactPeer;
        try (ArtifactEndpoint local = new ArtifactEndpoint(source, packageRoot, false);
             ArtifactEndpoint peer = peerSsh == null ? null : peerSsh.new ArtifactEndpoint(source, null, true)) {
            ArtifactBridge.prepare(source, local, peer, needed);
        }
    }

    public JSONObject job(String job) throws Exception {
        // Validated because the id is appended unquoted to the status command.
        if (!InputRules.job(job)) throw new IOException("Invalid installation identifier");
        return response(execute(rootPrefix() + "python3 /opt/rookstride/releases/0.1.0/server/deploy.py status " + job, null));
    }
    /**
     * A missing "ok" counts as false; the error text defaults when absent, and getJSONObject
     * throws when "result" is not an object.
     */
    public static JSONObject response(String value) throws Exception {
        JSONObject result = new JSONObject(value);
        if (!result.optBoolean("ok")) throw new ServerActionException(result.optString("error", "Server action failed"));
        return result.getJSONObject("result");
    }
    public static final class ServerActionException extends IOException {
        public final boolean rejectedBeforeMutation;
        public final String code, safeDetail;
        public ServerActionException(String value) {
            super(value);
            // Only this exact message marks a rejection that happened before any change, and it
            // selects the update-required code and detail.
            rejectedBeforeMutation = "This Double VPN uses another installer version. Review its update before changing users or services.".equals(value);
            code = rejectedBeforeMutation ? "pair_helper_update_required" : "server_action_failed";
            safeDetail = rejectedBeforeMutation
                    ? "This Double VPN needs a reviewed management update before it can create or change VPN users. No account was created by this request."
                    : "The server could not confirm that this action finished. Check its current users before trying the change again.";
        }
    }
    /**
     * The session is disconnected before the relay, because its traffic runs through the relay's
     * port forward.
     */
    @Override public void close() { session.disconnect(); if (relay != null) relay.close(); }
    /**
     * Null for direct connections; otherwise it is owned by this instance and closed with it.
     */
    private final Ssh relay;
}
