#!/usr/bin/env python3
"""Stands in for single/run.py in single_bundle.zip and gateway_bundle.zip, the installer of one
supervised protocol (or of ad blocking alone) on a single server, which the app runs over SSH
(Ssh.single). It installs no VPN software: it records what an installed protocol leaves behind.
A start or retry runs from the uploaded /tmp stage; before replying it copies single/ to
/opt/rookstride-single/current/single/, where Ssh.single's bootstrap runs the later requests, and
runs the job from there, detached. One request on stdin; one reply {"ok": true, "result": ...} or
{"ok": false, "error": ...} on stdout. The actions are the functions listed in ACTIONS:
  start    {protocol, port?, filter_only?, preset?, install_context?{schema, owner, task}}
           -> {job, plan{port}}; with an install_context also bundle (sha256 of the uploaded
           bundle.zip) and the full install_context {schema, owner, task, request_digest,
           config_digest, machine, source, instance, port}. request_digest is the sha256 of the
           request without install_context as canonical JSON (sorted keys, no spaces), the way
           StandaloneInstallRetry computes it. A repeated start of the same task returns its job.
  job      {job} -> {job, state: running|complete|failed, phase, stage, updated}; a job that
           failed to acquire a component also gives failed_receipt_sha256 and retryable (the
           install_context plus reason "acquisition-unavailable").
  retry    {job, nonce, install_context, request, expected_config_digest, failed_receipt_sha256}
           -> a new job for the same task, like start, plus retry_of and nonce. Once per failed job.
  status   {protocol} -> instance, port, manual_sign_in, services, state (the gateway's own IKEv2:
           what rookstride-admin's status gives)
  inspect  -> installed_protocols, installed_instances, filtering{installed, preset} (installed
           while AdGuard Home's state is there), owned_ikev2, pair_node
  remove   {protocol} -> {removed}
  add-user {protocol, login, password?, person, device, shared}, edit-user {protocol, login, person?,
           device?, password?}, remove-user {protocol, login}: the protocol's VPN users (its record's
           users); status then lists them as people (no live sessions here: sessions is empty)
  profile  {protocol, login} -> the login's profile as the app keeps it {format, name, content}: an
           AmneziaWG config, a VLESS REALITY link, or for password sign-in (openvpn, hysteria2,
           trusttunnel, naive) the .ovpn text or worker JSON without the password, plus access_mode,
           login (and server, port for openvpn); shadowsocks and outline carry their own password.
           The address is the server's own (curl https://api.ipify.org); TLS names follow
           PasswordSignIn.tlsName; certificates are the server's private CA (made once, ca.pem)
On a pair's entry (Ssh.single runs the pair's copy, /opt/rookstride-pair/single/run.py) the entry's
protocol is the node state server/pair.py keeps in /etc/rookstride-pair/state.json: its instance,
users (with a password, as recovery.py exports them) and statistics flag, the plan's VPN port and the
VPN address, and the entry's public key in its profiles. Its status also gives statistics, the live
sessions [{id, login, endpoint, address, since, rx, tx}] (the VPN engine's, read from
/etc/rookstride-pair/sessions.json, which nothing here writes but tests do), people's month, history
{months: [{month, users: {login: bytes}}]} and observed, as rookstride-admin's do; and
  statistics {protocol, enabled} turns usage history on or off; disconnect {protocol, session} ends
           one session, whose traffic stays in its month while history is on
  reset-server-plan   -> {token, paths, already_empty}: this server's VPN setups (RESET paths that
           exist), kept in /var/lib/rookstride-reset-server.json
  reset-server-apply  {token, confirmation: "DELETE ALL VPNS"} -> {reset: true, removed}
  run.py run <job>  the detached job
A job goes through stages 1-6 (inspect, prepare, ad blocking, configure, start, verify; ad blocking
alone skips prepare and start), a fifth of a second each. Ad blocking is the stand-in AdGuard Home
state /var/lib/rookstride/adguard.json: the presets' filter lists, one enabled ("preset" picks it;
standard when first installed), and counters. It needs AdGuard Home (and Xray or TrustTunnel for
their protocols) in /var/cache/rookstride/artifacts, where the app's component bridge puts them.
Failing on purpose (tests): when /etc/rookstride-stand-in/fail-single exists, the next job stops at
ad blocking as a retryable acquisition failure, and removes that file.
State: /var/lib/rookstride-single/ protocols.json ({protocol: {port, instance}}), tasks/<task>.json,
jobs/<job>.json."""
import base64, hashlib, json, os, pathlib, platform, re, secrets, shutil, subprocess, sys, time, uuid

HOME = pathlib.Path("/opt/rookstride-single/current/single")
STATE = pathlib.Path("/var/lib/rookstride-single")
ADGUARD = pathlib.Path("/var/lib/rookstride/adguard.json")
GATEWAY = pathlib.Path("/var/lib/rookstride/gateway.json")
FAIL = pathlib.Path("/etc/rookstride-stand-in/fail-single")
PORTS = {"ikev2": 500, "awg": 51820, "xray": 443, "openvpn": 1194, "xhttp": 443, "hysteria2": 443,
         "outline": 443, "shadowsocks": 443, "trusttunnel": 443, "naive": 443}
SPARE = (8443, 2053, 2083, 2087, 2096)
PRESETS = {"standard": ("AdGuard DNS filter", "https://github.com/AdguardTeam/AdGuardSDNSFilter"),
           "strong": ("HaGeZi Multi PRO", "https://github.com/hagezi/dns-blocklists"),
           "strict": ("HaGeZi Multi PRO++", "https://github.com/hagezi/dns-blocklists")}
UNAVAILABLE = "AdGuard Home could not be acquired. Retry the installation."
RESET = ("/etc/single-vps-vpn", "/etc/ipsec.conf", "/usr/local/sbin/rookstride-admin", "/var/lib/rookstride",
         "/var/lib/rookstride-single", "/opt/rookstride", "/opt/rookstride-single")
RESET_PLAN = pathlib.Path("/var/lib/rookstride-reset-server.json")
PAIR = pathlib.Path("/etc/rookstride-pair")


def load(path, default=None):
    return json.loads(path.read_text()) if path.exists() else default


def write(path, value):
    path.parent.mkdir(parents=True, exist_ok=True)
    part = path.with_name(path.name + ".part")
    part.write_text(json.dumps(value))
    part.chmod(0o600)
    os.replace(part, path)


def digest(value):
    return hashlib.sha256(json.dumps(value, sort_keys=True, separators=(",", ":"), ensure_ascii=False).encode()).hexdigest()


def hexadecimal(value, length):
    return isinstance(value, str) and re.fullmatch(f"[a-f0-9]{{{length}}}", value) is not None


def installed():
    return load(STATE / "protocols.json", {})


def components(request):
    """The public components a start needs, as ArtifactBridge.required lists them."""
    needed = ["adguard"]
    if not request.get("filter_only"):
        needed += ["xray"] if request["protocol"] in ("xray", "xhttp") else ["trusttunnel"] if request["protocol"] == "trusttunnel" else []
    return needed


def port(request):
    """The requested port, or the protocol's usual one, else a spare one; ad blocking alone keeps
    the existing VPN's port."""
    protocol, taken = request["protocol"], {p: v["port"] for p, v in installed().items()}
    if request.get("filter_only"):
        if protocol in taken:
            return taken[protocol]
        if protocol == "ikev2" and GATEWAY.exists():
            return load(GATEWAY)["port"]
        raise ValueError("Install this VPN before its ad blocking.")
    if protocol in taken:
        raise ValueError("This protocol is already installed on the server.")
    used = set(taken.values()) | ({500} if GATEWAY.exists() else set())
    if "port" in request:
        if request["port"] in used:
            raise ValueError("The chosen VPN port is already in use on the server.")
        return request["port"]
    for candidate in (PORTS[protocol],) + SPARE:
        if candidate not in used:
            return candidate
    raise ValueError("No free VPN port is left on the server.")


def launch(task, request, context):
    """Starts a job for the task from the installed copy; returns the job id."""
    here = pathlib.Path(__file__).resolve().parent
    if here != HOME:
        shutil.rmtree(HOME, ignore_errors=True)
        shutil.copytree(here, HOME)
    job = secrets.token_hex(16)
    write(STATE / "jobs" / f"{job}.json", {"job": job, "task": task, "request": request, "context": context,
                                          "state": "running", "phase": "Starting installation", "stage": 0,
                                          "updated": time.time()})
    subprocess.Popen([sys.executable, str(HOME / "run.py"), "run", job], start_new_session=True,
                     stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return job


def reply(job, record):
    result = {"job": job, "plan": {"port": record["context"]["port"]}}
    if "owner" in record["context"]:
        result.update(bundle=record["context"]["source"], install_context=record["context"])
    return result


def start(request):
    small = request.pop("install_context", None)
    request.pop("action")
    if request.get("protocol") not in PORTS:
        raise ValueError("Choose a supported protocol.")
    if request.get("preset", "standard") not in PRESETS:
        raise ValueError("Choose a supported filter preset.")
    catalog = json.loads((pathlib.Path(__file__).resolve().parent / "public-artifacts.json").read_text())["artifacts"]
    for name in components(request):
        if not (pathlib.Path("/var/cache/rookstride/artifacts") / catalog[name]["assets"][platform.machine()]["sha256"]).is_file():
            raise ValueError("A verified public component is missing on the server.")
    signed = dict(request, action="start")
    if small is None:
        task = secrets.token_hex(16)
        context = {"port": port(request)}
    else:
        if set(small) != {"schema", "owner", "task"} or small["schema"] != 1 or not hexadecimal(small["task"], 32):
            raise ValueError("Invalid installation context.")
        task = small["task"]
        known = load(STATE / "tasks" / f"{task}.json")
        if known is not None:
            if known["context"]["owner"] != small["owner"] or known["context"]["request_digest"] != digest(signed):
                raise ValueError("This installation task was started with another request.")
            return dict(reply(known["job"], known), **known.get("retry", {}))
        chosen = port(request)
        bundle = pathlib.Path(__file__).resolve().parents[2] / "bundle.zip"
        context = {"schema": 1, "owner": small["owner"], "task": task, "request_digest": digest(signed),
                   "config_digest": digest({"protocol": request["protocol"], "port": chosen,
                                            "filter_only": bool(request.get("filter_only"))}),
                   "machine": hashlib.sha256(pathlib.Path("/etc/machine-id").read_bytes()).hexdigest(),
                   "source": hashlib.sha256(bundle.read_bytes()).hexdigest(),
                   "instance": secrets.token_hex(16), "port": chosen}
    record = {"task": task, "request": request, "context": context}
    record["job"] = launch(task, request, context)
    write(STATE / "tasks" / f"{task}.json", record)
    return reply(record["job"], record)


def job(request):
    if not hexadecimal(request.get("job"), 32) or not (STATE / "jobs" / f"{request['job']}.json").exists():
        raise ValueError("Unknown installation job")
    status = load(STATE / "jobs" / f"{request['job']}.json")
    result = {k: status[k] for k in ("job", "state", "phase", "stage", "updated")}
    if status.get("receipt"):
        result["failed_receipt_sha256"] = status["receipt"]
        if "owner" in status["context"]:
            result["retryable"] = dict(status["context"], reason="acquisition-unavailable")
    return result


def retry(request):
    failed = job({"job": request.get("job")})
    record = load(STATE / "jobs" / f"{request['job']}.json")
    task = load(STATE / "tasks" / f"{record['task']}.json")
    small = request.get("install_context") or {}
    if "retryable" not in failed or small.get("owner") != task["context"]["owner"] or small.get("task") != task["task"] \
            or digest(request.get("request")) != task["context"]["request_digest"] \
            or request.get("expected_config_digest") != task["context"]["config_digest"] \
            or request.get("failed_receipt_sha256") != failed["failed_receipt_sha256"] \
            or not hexadecimal(request.get("nonce"), 32):
        raise ValueError("This installation cannot be retried. Review its recorded setup.")
    if "retry" in task:
        if task["retry"] != {"retry_of": request["job"], "nonce": request["nonce"]}:
            raise ValueError("This installation was already retried.")
    else:
        task["retry"] = {"retry_of": request["job"], "nonce": request["nonce"]}
        task["job"] = launch(task["task"], task["request"], task["context"])
        write(STATE / "tasks" / f"{task['task']}.json", task)
    return dict(reply(task["job"], task), **task["retry"])


def protocol_record(request):
    """The requested protocol's record {port, instance, users, ...} and the function that keeps it; a
    pair entry's has the node state's keys."""
    node = load(PAIR / "state.json")
    if node and node["role"] == "entry" and request.get("protocol") == node["plan"].get("entry_protocol"):
        return dict(node, port=node["plan"]["vpn_port"]), \
            lambda kept: write(PAIR / "state.json", {k: v for k, v in kept.items() if k != "port"})
    protocols = installed()
    if request.get("protocol") not in protocols:
        raise ValueError("This protocol is not installed on the server.")
    return protocols[request["protocol"]], \
        lambda kept: write(STATE / "protocols.json", dict(protocols, **{request["protocol"]: kept}))


def sessions(kept):
    return load(PAIR / "sessions.json", []) if "statistics" in kept else []


def month(since):
    return time.strftime("%Y-%m", time.gmtime(since))


def count(months, ended):
    """Adds the sessions' traffic to their months {month: {login: bytes}}, UTC."""
    for session in ended:
        used = months.setdefault(month(session["since"]), {})
        used[session["login"]] = used.get(session["login"], 0) + session["rx"] + session["tx"]


def status(request):
    # Like SingleProtocols.from, a missing or unknown protocol is IKEv2.
    protocol = request.get("protocol") if request.get("protocol") in PORTS else "ikev2"
    if protocol == "ikev2" and protocol not in installed() and GATEWAY.exists():
        # The gateway's own IKEv2 reports through its management helper.
        return json.loads(subprocess.run(["/usr/local/sbin/rookstride-admin"], input='{"action": "status"}',
                                         capture_output=True, text=True, check=True).stdout)["result"]
    kept, _ = protocol_record({"protocol": protocol})
    live, months = sessions(kept), json.loads(json.dumps(kept.get("usage", {})))
    # While usage history is on, live sessions count for their month too.
    count(months, live if kept.get("statistics") else [])
    result = {"instance": kept["instance"], "port": kept["port"], "manual_sign_in": False,
              # A pair entry's services are its health's.
              "services": {"vpn": kept["forwarding"] == "open"} if "plan" in kept
              else {f"rookstride-{protocol}": True, "adguardhome": ADGUARD.exists()},
              "state": "ready", "sessions": live,
              "people": [{"login": u["login"], "person": u.get("person", u["login"]), "device": u.get("device", ""),
                          "shared": u.get("shared", False), "online": sum(s["login"] == u["login"] for s in live)}
                         for u in kept.get("users", [])]}
    if "statistics" in kept:
        for person in result["people"]:
            person["month"] = months.get(month(time.time()), {}).get(person["login"], 0)
        result.update(statistics=kept["statistics"], observed=int(time.time()),
                      history={"months": [{"month": m, "users": months[m]} for m in sorted(months, reverse=True)]})
    return result


def users(request):
    """The requested protocol's record, its users and the function that keeps the record."""
    kept, save = protocol_record(request)
    return kept, kept.setdefault("users", []), save


def add_user(request):
    kept, people, save = users(request)
    login = str(request.get("login", ""))
    if not re.fullmatch(r"[A-Za-z0-9_.@-]{1,64}", login) or any(u["login"] == login for u in people):
        raise ValueError("Choose a new, valid VPN login.")
    people.append(dict({"password": ""}, **{k: request[k] for k in ("login", "password", "person", "device", "shared")
                                            if k in request}))
    save(kept)
    return {"login": login}


def edit_user(request):
    kept, people, save = users(request)
    for u in people:
        if u["login"] == request.get("login"):
            u.update({k: request[k] for k in ("password", "person", "device") if k in request})
            save(kept)
            return {"login": u["login"]}
    raise ValueError("This VPN login does not exist.")


def end(kept, ended, save):
    """Ends sessions; while usage history is on their traffic stays in their month."""
    count(kept.setdefault("usage", {}), ended if kept.get("statistics") else [])
    save(kept)
    if ended:
        write(PAIR / "sessions.json", [s for s in sessions(kept) if s not in ended])


def remove_user(request):
    kept, people, save = users(request)
    kept["users"] = [u for u in people if u["login"] != request.get("login")]
    if len(kept["users"]) == len(people):
        raise ValueError("This VPN login does not exist.")
    end(kept, [s for s in sessions(kept) if s["login"] == request["login"]], save)
    return {"login": request["login"]}


def disconnect(request):
    kept, save = protocol_record(request)
    ended = [s for s in sessions(kept) if s["id"] == request.get("session")]
    if not ended:
        raise ValueError("This session already ended.")
    end(kept, ended, save)
    return {"session": request["session"]}


def statistics(request):
    kept, save = protocol_record(request)
    if "statistics" not in kept:
        raise ValueError("Unknown single-server action")
    kept["statistics"] = bool(request.get("enabled"))
    save(kept)
    return {"statistics": kept["statistics"]}


def profile(request):
    kept, people, _ = users(request)
    protocol = request["protocol"]
    person = next((u for u in people if u["login"] == request.get("login")), None)
    if person is None:
        raise ValueError("This VPN login does not exist.")
    login, port = person["login"], kept["port"]
    host = kept["plan"]["server"] if "plan" in kept else subprocess.run(
        ["curl", "-4", "-fsS", "https://api.ipify.org"], capture_output=True, text=True, check=True).stdout.strip()
    name = host.replace(".", "-") + ".sslip.io" if re.fullmatch(r"([0-9]{1,3}\.){3}[0-9]{1,3}", host) else host
    if not (STATE / "ca.pem").exists():
        STATE.mkdir(parents=True, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes",
                        "-keyout", str(STATE / "ca.key"), "-out", str(STATE / "ca.pem"), "-subj", "/CN=" + name,
                        "-days", "3650"], check=True, capture_output=True)
    # A pair entry's clients keep their keys across a restore of its identity, which begins a new instance.
    ca, key = (STATE / "ca.pem").read_text(), hashlib.sha256(f"{kept.get('public_key', kept['instance'])}:{login}".encode()).digest()
    if protocol == "awg":
        peer = bytes.fromhex(kept["public_key"]) if "public_key" in kept else hashlib.sha256(key).digest()
        return {"format": "awg", "name": f"rook-{key.hex()[:10]}.conf", "content":
                f"[Interface]\nPrivateKey = {base64.b64encode(key).decode()}\nAddress = 10.8.0.{2 + people.index(person)}/32\n"
                f"DNS = 10.8.0.1\n\n[Peer]\nPublicKey = {base64.b64encode(peer).decode()}\n"
                f"Endpoint = {host}:{port}\nAllowedIPs = 0.0.0.0/0\n"}
    if protocol in ("xray", "xhttp"):
        uid = str(uuid.UUID(bytes=key[:16]))
        return {"format": protocol, "name": f"rookstride-{login}.txt", "content":
                f"vless://{uid}@{host}:{port}?type={'tcp' if protocol == 'xray' else 'xhttp'}&security=reality"
                f"&sni=www.example.com&pbk={base64.urlsafe_b64encode(key).decode().rstrip('=')}&sid={key.hex()[:16]}"
                + ("&flow=xtls-rprx-vision" if protocol == "xray" else "") + f"#{login}"}
    if protocol == "openvpn":
        return {"format": "openvpn", "name": f"rookstride-{login}.ovpn", "access_mode": "password", "login": login,
                "server": host, "port": port, "content":
                f"client\ndev tun\nproto tcp-client\nremote {host} {port}\nremote-cert-tls server\n"
                f"verify-x509-name {name} name\nauth-user-pass\n<ca>\n{ca.strip()}\n</ca>\n"}
    sign_in = protocol in ("hysteria2", "trusttunnel", "naive")
    worker = {"schema": 1, "protocol": protocol, "access_mode": "password" if sign_in else "profile", "server": host,
              "port": port, "server_name": name, "certificate": ca, "login": login}
    if not sign_in:
        worker["password"] = person.get("password") or base64.urlsafe_b64encode(key).decode()[:24]
    return {"format": protocol, "name": f"rookstride-{login}.rookvpn", "access_mode": worker["access_mode"],
            "login": login, "content": json.dumps(worker)}


def inspect(request):
    protocols = installed()
    filtering = load(ADGUARD)
    preset = next((k for k, (name, _) in PRESETS.items() for f in (filtering or {}).get("filters", [])
                   if f["enabled"] and f["name"] == name), "standard")
    return {"installed_protocols": sorted(protocols), "installed_instances": {p: v["instance"] for p, v in protocols.items()},
            "filtering": {"installed": filtering is not None, "preset": preset},
            "owned_ikev2": "ikev2" in protocols, "pair_node": pathlib.Path("/etc/rookstride-pair/manifest.json").exists()}


def remove(request):
    protocols = installed()
    if protocols.pop(request.get("protocol"), None) is None:
        raise ValueError("This protocol is not installed on the server.")
    write(STATE / "protocols.json", protocols)
    return {"removed": request["protocol"]}


def run(job):
    path = STATE / "jobs" / f"{job}.json"
    status = load(path)
    request, filter_only = status["request"], status["request"].get("filter_only")

    def stage(number, phase, **values):
        status.update(values, stage=number, phase=phase, updated=time.time())
        write(path, status)
        time.sleep(0.2)

    stage(1, "Reviewing the existing VPN" if filter_only else "Inspecting the server and its ports")
    if not filter_only:
        stage(2, "Preparing the protocol")
    if FAIL.exists():
        FAIL.unlink()
        receipt = hashlib.sha256(f"{job}:{UNAVAILABLE}".encode()).hexdigest()
        return stage(3, UNAVAILABLE, state="failed", receipt=receipt)
    stage(3, "Installing private ad blocking" if filter_only else "Installing ad blocking")
    adguard = load(ADGUARD, {"blocked": 0, "queries": 0})
    if "preset" in request or "filters" not in adguard:
        chosen = request.get("preset", "standard")
        adguard["filters"] = [{"name": name, "url": url, "enabled": key == chosen} for key, (name, url) in PRESETS.items()]
    write(ADGUARD, adguard)
    stage(4, "Updating the VPN DNS route" if filter_only else "Configuring the protocol")
    if not filter_only:
        stage(5, "Starting the VPN")
        protocols = installed()
        protocols[request["protocol"]] = {"port": status["context"]["port"],
                                          "instance": status["context"].get("instance", secrets.token_hex(16))}
        write(STATE / "protocols.json", protocols)
    stage(6, "Checking VPN and DNS")
    status.update(state="complete", phase="VPN ready", updated=time.time())
    write(path, status)


def reset_server_plan(request):
    """The VPN setups on the server a two-server install removes first (PairPreparationController)."""
    token, paths = secrets.token_hex(16), [path for path in RESET if os.path.lexists(path)]
    write(RESET_PLAN, {"token": token, "paths": paths})
    return {"token": token, "paths": paths, "already_empty": not paths}


def reset_server_apply(request):
    if request.get("confirmation") != "DELETE ALL VPNS":
        raise ValueError("Type DELETE ALL VPNS to continue")
    plan = load(RESET_PLAN, {})
    if not request.get("token") or request["token"] != plan.get("token"):
        raise ValueError("Review the server's VPN removal again.")
    for path in plan["paths"]:
        shutil.rmtree(path) if os.path.isdir(path) and not os.path.islink(path) else os.unlink(path)
    RESET_PLAN.unlink()
    return {"reset": True, "removed": plan["paths"]}


ACTIONS = {"start": start, "job": job, "retry": retry, "status": status, "inspect": inspect, "remove": remove,
           "reset-server-plan": reset_server_plan, "reset-server-apply": reset_server_apply,
           "add-user": add_user, "edit-user": edit_user, "remove-user": remove_user, "profile": profile,
           "statistics": statistics, "disconnect": disconnect}


def main():
    if sys.argv[1:2] == ["run"]:
        return run(sys.argv[2])
    try:
        request = json.load(sys.stdin)
        action = ACTIONS.get(request.get("action"))
        if action is None:
            raise ValueError("Unknown single-server action")
        print(json.dumps({"ok": True, "result": action(request)}))
    except Exception as error:
        print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
        sys.exit(1)


main()
