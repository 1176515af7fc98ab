#!/usr/bin/env python3
"""Stands in for server/deploy.py in gateway_bundle.zip, the single-gateway installer the app runs
over SSH (Ssh.deploy, Ssh.job). It installs no VPN software: it records what an installed gateway
leaves behind, so the app's probe, status reads and later actions see one.
  deploy.py start         request on stdin {"mode": "install"|"enroll", "login", "password",
                          "statistics", "server"} -> {"job": <32 hex>}. Before changing anything, an
                          install refuses a server whose /etc/ipsec.conf it did not write (its
                          first line is not OWN, the installer's mark) and an enroll one without
                          /etc/ipsec.conf, that is with no VPN to manage. Before replying it copies
                          itself and gateway/rookstride-admin out of the uploaded /tmp stage to
                          /opt/rookstride/releases/0.1.0/, then runs the job there, detached.
  deploy.py status <job>  -> {"job", "mode", "state": running|complete|failed, "phase", "updated"}
  deploy.py run <job>     the detached job
The job moves through the phases "Starting installation", "Installing StrongSwan, DNS and AdGuard
Home" (install only) and "Adding management and monitoring", half a second each, then completes with
"Gateway ready". It writes /etc/single-vps-vpn/network.env (an empty stand-in file), on an install
also /etc/ipsec.conf (OWN alone stands in for its configuration) and, unless AdGuard Home is there
already, its state /var/lib/rookstride/adguard.json (the default filter list, the AdGuard DNS
filter, and counters, as single/run.py keeps it), and installs /usr/local/sbin/rookstride-admin and
its state /var/lib/rookstride/gateway.json (instance, VPN port, certificate identity, usage history,
users). An enroll installs no AdGuard Home and keeps the server's own /etc/ipsec.conf.
Job state: /var/lib/rookstride/jobs/<job>/status.json (the probe reports the newest as "job").
An install needs AdGuard Home in /var/cache/rookstride/artifacts (the app's component bridge puts
it there before start).
Failing on purpose (tests): when /etc/rookstride-stand-in/fail-deploy exists, the next job stops at
its second phase with "Installation stopped. Open the installation guide before retrying." and
removes that file.
Replies are {"ok": true, "result": ...} or {"ok": false, "error": ...}."""
import hashlib, json, os, pathlib, platform, re, secrets, shutil, subprocess, sys, time

RELEASE = pathlib.Path("/opt/rookstride/releases/0.1.0")
JOBS = pathlib.Path("/var/lib/rookstride/jobs")
STATE = pathlib.Path("/var/lib/rookstride/gateway.json")
ADGUARD = pathlib.Path("/var/lib/rookstride/adguard.json")
FAIL = pathlib.Path("/etc/rookstride-stand-in/fail-deploy")
STOPPED = "Installation stopped. Open the installation guide before retrying."
IPSEC = pathlib.Path("/etc/ipsec.conf")
OWN = "# Written by the Rookstride gateway installer.\n"


def write(path, text, mode=0o600):
    path.parent.mkdir(parents=True, exist_ok=True)
    part = path.with_name(path.name + ".part")
    part.write_text(text)
    part.chmod(mode)
    os.replace(part, path)


def record(job, **values):
    path = JOBS / job / "status.json"
    status = json.loads(path.read_text()) if path.exists() else {"job": job}
    status.update(values, updated=time.time())
    write(path, json.dumps(status))
    return status


def start(request):
    mode = request.get("mode")
    if mode not in ("install", "enroll"):
        raise ValueError("Choose install or enrollment.")
    if mode == "install":
        if not re.fullmatch(r"[A-Za-z0-9_.@-]{1,64}", str(request.get("login", ""))) or not request.get("password"):
            raise ValueError("Choose the initial VPN login and password.")
        package = pathlib.Path(__file__).resolve().parent.parent
        catalog = json.loads((package / "single/public-artifacts.json").read_text())
        adguard = catalog["artifacts"]["adguard"]["assets"][platform.machine()]["sha256"]
        cached = pathlib.Path("/var/cache/rookstride/artifacts") / adguard
        if not cached.is_file() or hashlib.sha256(cached.read_bytes()).hexdigest() != adguard:
            raise ValueError("The verified AdGuard Home component is missing on the server.")
        if IPSEC.exists() and not IPSEC.read_text().startswith(OWN):
            raise ValueError("This server has a VPN configuration the installer did not make (/etc/ipsec.conf). "
                             "It was left as it is: manage it as an existing gateway instead.")
    elif not IPSEC.exists():
        raise ValueError("No VPN configuration (/etc/ipsec.conf) was found on this server to manage.")
    here = pathlib.Path(__file__).resolve()
    if here != RELEASE / "server/deploy.py":
        for name in ("server/deploy.py", "gateway/rookstride-admin"):
            (RELEASE / name).parent.mkdir(parents=True, exist_ok=True)
            shutil.copyfile(here.parent.parent / name, RELEASE / name)
    job = secrets.token_hex(16)
    write(JOBS / job / "request.json", json.dumps(request))
    record(job, mode=mode, state="running", phase="Starting installation")
    subprocess.Popen([sys.executable, str(RELEASE / "server/deploy.py"), "run", job], start_new_session=True,
                     stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return {"job": job}


def run(job):
    request = json.loads((JOBS / job / "request.json").read_text())
    install = request["mode"] == "install"
    time.sleep(0.5)
    if install:
        record(job, phase="Installing StrongSwan, DNS and AdGuard Home")
        time.sleep(0.5)
    if FAIL.exists():
        FAIL.unlink()
        record(job, state="failed", phase=STOPPED)
        return
    write(pathlib.Path("/etc/single-vps-vpn/network.env"), "", 0o644)
    if install:
        write(IPSEC, OWN, 0o644)
        if not ADGUARD.exists():
            write(ADGUARD, json.dumps({"blocked": 0, "queries": 0, "filters": [{"name": "AdGuard DNS filter",
                  "url": "https://github.com/AdguardTeam/AdGuardSDNSFilter", "enabled": True}]}))
    record(job, phase="Adding management and monitoring")
    state = json.loads(STATE.read_text()) if STATE.exists() else {}
    if install or "instance" not in state:
        state = {"instance": secrets.token_hex(32), "port": 500, "users": []}
    if install:
        state["users"] = [{"login": request["login"], "password": request["password"]}]
    state["server"] = request.get("server", "")
    state["statistics"] = bool(request.get("statistics"))
    write(STATE, json.dumps(state))
    admin = pathlib.Path("/usr/local/sbin/rookstride-admin")
    shutil.copyfile(RELEASE / "gateway/rookstride-admin", admin)
    admin.chmod(0o755)
    time.sleep(0.5)
    record(job, state="complete", phase="Gateway ready")


def status(job):
    path = JOBS / job / "status.json"
    if not re.fullmatch("[a-f0-9]{32}", job) or not path.exists():
        raise ValueError("Unknown installation job")
    return json.loads(path.read_text())


def main():
    command = sys.argv[1] if len(sys.argv) > 1 else ""
    if command == "run":
        try:
            return run(sys.argv[2])
        except Exception:
            record(sys.argv[2], state="failed", phase=STOPPED)
            raise
    try:
        result = start(json.load(sys.stdin)) if command == "start" else status(sys.argv[2]) if command == "status" else None
        if result is None:
            raise ValueError("Unknown installer command")
        print(json.dumps({"ok": True, "result": result}))
    except Exception as error:
        print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
        sys.exit(1)


main()
