#!/usr/bin/env python3
"""Stands in for server/pair.py in gateway_bundle.zip, the two-server (entry + exit) installer the
app drives over SSH (Ssh.pairStart uploads the bundle and runs it from the /tmp stage; Ssh.pair runs
the installed copy /opt/rookstride-pair/server/pair.py). It installs no VPN software: it records
what an installed pair node leaves behind, so the app's probe, health reads and later steps see one.
One request on stdin; one reply {"ok": true, "result": ...} or {"ok": false, "error": ...}.
Every request names its "command"; the pair requests carry PairController.request's body
{pair, role, server, exit_host, vpn_port, tunnel_port, [engine, access_mode, entry_protocol,
exit_protocol]}.
  preflight        checks the request and that the node belongs to no other pair; changes nothing
  start            action bootstrap | configure | verify | activate (+ resume) -> {job}. Run from
                   the stage, it first copies the bundle's server/, gateway/, twohop/ and single/ to
                   /opt/rookstride-pair/ and writes /etc/rookstride-pair/manifest.json {bundle: the
                   digest PairController.bundleDigest computes, plan}; the job runs detached there.
                   bootstrap: instance and tunnel key (exit: AdGuard Home from the component cache
                   and the exit's address as api.ipify.org reports it; entry: the first VPN user
                   {login, password} and the usage history choice); configure: the entry takes the
                   exit's material ("transport", or "peer_key" + "shared"); verify (entry): the
                   transport's exit address must equal expected_exit_ip; activate (entry): client
                   forwarding opens.
  status {job}     -> {state: running | complete | failed, phase, [detail]}
  health {pair}    -> {services: {vpn, [adguard]}, monitoring_available, instance, forwarding, [statistics]}:
                   the entry's usage history choice, as the gateway's status gives it
  material {pair}  exit -> {endpoint, port, public_key, exit_ip, shared}; entry -> {public_key}
  overview {pair}  -> {exit_ip, completed_at (seconds), forwarding}
  pause {pair}     entry: client forwarding blocked until verify and activate run again
server/reset.py hands its pair modes to reset() here:
  node-plan / pair-plan   -> {token, role}; the token is kept in /etc/rookstride-pair/reset.json
  node-apply / pair-apply {token, confirmation: "DELETE PAIR"} -> {reset: true}: removes
                   /etc/rookstride-pair and /opt/rookstride-pair
State: /etc/rookstride-pair/state.json (pair, role, plan, stages done, instance, keys, users,
forwarding, completed_at) and /opt/rookstride-pair/jobs/<job>.json."""
import hashlib, json, os, pathlib, platform, re, secrets, shutil, subprocess, sys, time

HOME = pathlib.Path("/opt/rookstride-pair")
ETC = pathlib.Path("/etc/rookstride-pair")
STATE = ETC / "state.json"
JOBS = HOME / "jobs"
PREFIXES = ("server/", "gateway/", "twohop/", "single/")
PHASES = {"bootstrap": "Installing the VPN node", "configure": "Joining the bridge",
          "verify": "Checking the route through the exit", "activate": "Opening client forwarding"}


def write(path, value, mode=0o600):
    path.parent.mkdir(parents=True, exist_ok=True)
    part = path.with_name(path.name + ".part")
    part.write_text(json.dumps(value))
    part.chmod(mode)
    os.replace(part, path)


def load(path):
    return json.loads(path.read_text()) if path.exists() else None


def state():
    return load(STATE)


def serve(handlers, key, unknown):
    """Answers the request on stdin with the handler its key names: {"ok": true, "result": ...}, or
    {"ok": false, "error": ...} and exit status 1. The bundle's other server programs answer through it."""
    try:
        request = json.load(sys.stdin)
        handler = handlers.get(request.get(key))
        if handler is None:
            raise ValueError(unknown)
        print(json.dumps({"ok": True, "result": handler(request)}))
    except Exception as error:
        print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
        sys.exit(1)


def owned(request):
    """The state of this node's pair; refuses a request for another pair."""
    current = state()
    if current is None:
        raise ValueError("No pair is installed on this node.")
    if request.get("pair") != current["pair"]:
        raise ValueError("This node belongs to another pair.")
    return current


def checked(request):
    if not re.fullmatch("[a-f0-9]{32}", str(request.get("pair", ""))) or request.get("role") not in ("entry", "exit"):
        raise ValueError("Invalid pair request")
    current = state()
    if current is not None and (current["pair"] != request["pair"] or current["role"] != request["role"]):
        raise ValueError("This node belongs to another pair. Reset it before installing.")
    return current


def digest(package):
    """PairController.bundleDigest over the package's files: names then contents, by prefix."""
    names = sorted(p.relative_to(package).as_posix() for prefix in PREFIXES if (package / prefix).is_dir()
                   for p in (package / prefix).rglob("*")
                   if p.is_file() and "__pycache__" not in p.parts and p.suffix != ".pyc")
    sha = hashlib.sha256()
    for prefix in ("server/", "twohop/", "gateway/", "single/"):
        for name in names:
            if name.startswith(prefix):
                sha.update(name.encode())
                sha.update((package / name).read_bytes())
    return sha.hexdigest()


def install(request):
    """Copies the uploaded bundle out of the stage and records its digest."""
    package = pathlib.Path(__file__).resolve().parent.parent
    if package == HOME:
        return
    for prefix in PREFIXES:
        shutil.rmtree(HOME / prefix, ignore_errors=True)
        if (package / prefix).is_dir():
            shutil.copytree(package / prefix, HOME / prefix, ignore=shutil.ignore_patterns("__pycache__"))
    plan = {k: request[k] for k in ("pair", "role", "server", "exit_host", "vpn_port", "tunnel_port", "engine",
                                    "entry_protocol", "exit_protocol") if k in request}
    write(ETC / "manifest.json", {"bundle": digest(package), "plan": plan}, 0o644)


def start(request):
    current = checked(request)
    action = request.get("action")
    if action not in PHASES or (action in ("verify", "activate") and request["role"] != "entry"):
        raise ValueError("Unknown pair step")
    before = {"bootstrap": None, "configure": "bootstrap", "verify": "configure", "activate": "verify"}[action]
    if before and (current is None or before not in current["done"]):
        raise ValueError("Run the earlier pair steps first.")
    if action == "bootstrap":
        install(request)
    job = secrets.token_hex(16)
    write(JOBS / job / "request.json", request)
    write(JOBS / job / "status.json", {"job": job, "state": "running", "phase": PHASES[action]})
    subprocess.Popen([sys.executable, str(HOME / "server/pair.py"), "run", job], start_new_session=True,
                     stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return {"job": job}


def address():
    """The address api.ipify.org reports for this server (the curl stand-in answers it)."""
    try:
        return subprocess.run(["curl", "-4", "-fsS", "https://api.ipify.org"], capture_output=True, text=True,
                              timeout=30).stdout.strip()
    except OSError:
        return ""


def step(request):
    """One pair step's effect on the node's state."""
    action, role = request["action"], request["role"]
    current = state() or {"pair": request["pair"], "role": role, "done": [], "forwarding": "blocked"}
    if action == "bootstrap":
        current.update(plan=request, instance=current.get("instance") or secrets.token_hex(16),
                       public_key=current.get("public_key") or secrets.token_hex(32))
        if role == "exit":
            package = HOME / "single/public-artifacts.json"
            adguard = json.loads(package.read_text())["artifacts"]["adguard"]["assets"][platform.machine()]["sha256"]
            cached = pathlib.Path("/var/cache/rookstride/artifacts") / adguard
            if not cached.is_file() or hashlib.sha256(cached.read_bytes()).hexdigest() != adguard:
                raise ValueError("The verified AdGuard Home component is missing on the server.")
            current.update(adguard=True, exit_ip=address() or request["exit_host"],
                           shared=current.get("shared") or {"psk": secrets.token_hex(32)})
        else:
            current.update(users=[{"login": request.get("login", ""), "password": request.get("password", "")}],
                           statistics=bool(request.get("statistics")))
    elif action == "configure":
        if role == "entry" and not request.get("transport") and not request.get("peer_key"):
            raise ValueError("The exit bridge material is missing.")
        current.update(peer=request.get("transport") or {"public_key": request.get("peer_key"),
                                                          "shared": request.get("shared")})
    elif action == "verify":
        if current["peer"].get("exit_ip", request["expected_exit_ip"]) != request["expected_exit_ip"]:
            raise ValueError("The route does not leave through the expected exit.")
    else:
        current.update(forwarding="open", completed_at=time.time())
    if action not in current["done"]:
        current["done"].append(action)
    write(STATE, current)


def run(job):
    status = JOBS / job / "status.json"
    request = json.loads((JOBS / job / "request.json").read_text())
    try:
        step(request)
        write(status, {"job": job, "state": "complete", "phase": PHASES[request["action"]]})
    except Exception as error:
        write(status, {"job": job, "state": "failed", "phase": PHASES[request["action"]], "detail": str(error)})


def status(request):
    path = JOBS / str(request.get("job", "")) / "status.json"
    if not re.fullmatch("[a-f0-9]{32}", str(request.get("job", ""))) or not path.exists():
        raise ValueError("Unknown pair job")
    return json.loads(path.read_text())


def health(request):
    current = owned(request)
    services = {"vpn": "configure" in current["done"] and (current["role"] == "exit" or current["forwarding"] == "open")}
    if current["role"] == "exit":
        services["adguard"] = bool(current.get("adguard"))
    result = {"services": services, "monitoring_available": bool(current.get("statistics")),
              "instance": current["instance"], "forwarding": current["forwarding"]}
    if current["role"] == "entry":
        result["statistics"] = bool(current.get("statistics"))
    return result


def material(request):
    current = owned(request)
    if current["role"] == "entry":
        return {"public_key": current["public_key"]}
    plan = current["plan"]
    return {"endpoint": plan["exit_host"], "port": plan["tunnel_port"], "public_key": current["public_key"],
            "exit_ip": current["exit_ip"], "shared": current["shared"]}


def overview(request):
    current = owned(request)
    exit_ip = current.get("exit_ip") or current.get("peer", {}).get("exit_ip", "")
    return {"exit_ip": exit_ip, "completed_at": current.get("completed_at", 0), "forwarding": current["forwarding"]}


def pause(request):
    current = owned(request)
    current["forwarding"] = "paused"
    write(STATE, current)
    return {"paused": True, "forwarding": "paused"}


def reset(request):
    """The pair modes of server/reset.py."""
    mode = request.get("mode")
    current = state()
    if mode in ("node-plan", "pair-plan"):
        if mode == "pair-plan" and current is not None and current["pair"] != request.get("pair"):
            raise ValueError("This node belongs to another pair.")
        token = secrets.token_hex(16)
        write(ETC / "reset.json", {"token": token, "mode": mode})
        return {"token": token, "role": current["role"] if current else request.get("role", "")}
    if mode in ("node-apply", "pair-apply"):
        plan = ETC / "reset.json"
        if request.get("confirmation") != "DELETE PAIR":
            raise ValueError("Type DELETE PAIR to confirm removal")
        if not plan.exists() or json.loads(plan.read_text())["token"] != request.get("token"):
            raise ValueError("Review this node's reset again.")
        shutil.rmtree(HOME, ignore_errors=True)
        shutil.rmtree(ETC, ignore_errors=True)
        return {"reset": True}
    raise ValueError("Unknown reset mode")


def preflight(request):
    checked(request)
    return {"ready": True}


COMMANDS = {"preflight": preflight, "start": start,
            "status": status, "health": health, "material": material, "overview": overview, "pause": pause}


def main():
    if sys.argv[1:2] == ["run"]:
        return run(sys.argv[2])
    serve(COMMANDS, "command", "Unknown pair command")


if __name__ == "__main__":
    main()
