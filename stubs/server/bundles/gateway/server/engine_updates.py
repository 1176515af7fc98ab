#!/usr/bin/env python3
"""Stands in for server/engine_updates.py in gateway_bundle.zip, which updates the VPN runtimes
(engines) of a single server or of a pair node and can roll them back (Ssh.engineUpdates runs it
from the uploaded bundle; the status and the later steps of an operation run the copy prepare leaves
in /var/lib/rookstride-engine-updates/<operation>/source/server/engine_updates.py). It installs no
VPN software: a runtime is a version recorded in /var/lib/rookstride-engine-updates/engines.json
(one not recorded there runs "installed"); this bundle brings the versions in OFFERED. The groups of
a node are its pair role's protocol (/etc/rookstride-pair/state.json), its single-server protocols
(/var/lib/rookstride-single/protocols.json) and IKEv2 when /etc/ipsec.conf exists. One request on
stdin; one reply {"ok": true, "result": ...} or {"ok": false, "error": ...}. Requests name their
"action":
  inspect        -> {groups: [{group, supported, fingerprint, installed, offered}]}; supported when
                 the bundle brings another version; fingerprint = sha256 of "<group>:<installed>"
  prepare        {group, operation, fingerprint} -> the operation's status; refused when the runtime
                 changed since the review. The preparation runs detached.
  status         {operation} -> {state, phase, group, from, to, [error]}; states: preparing,
                 prepared, applying, verified, rolling-back, rolled-back, accepted, cancelled,
                 abandoned
  apply          {operation, confirmation: "RESTART REVIEWED VPN RUNTIMES"} (prepared or
                 apply-failed) -> applying; detached, the group runs the new version -> verified
  rollback       {operation, confirmation: "RESTART REVIEWED VPN RUNTIMES"} -> rolling-back;
                 detached, the group runs the earlier version again -> rolled-back
  cancel         {operation} (prepared or prepare-failed) -> cancelled
  accept         {operation, confirmation: "SAVED CLIENT TRAFFIC VERIFIED"} (verified) -> accepted
  abandon        {operation, confirmation: "ABANDON ENGINE ROLLBACK"} -> abandoned: the rollback
                 record is closed, the running version stays
  filter-policy  -> {enabled}: the node's ad blocking (as server/recovery.py reads it)
  guard          {deployment} (pair entry) -> {guarded: true}
  verify-pair    {deployment, expected_exit_ip, filtering_enabled} (pair entry) -> {verified: true}
                 when client forwarding is open and leaves through expected_exit_ip
  engine_updates.py run <operation> <state>   the detached step"""
import hashlib, json, os, pathlib, re, shutil, subprocess, sys

ROOT = pathlib.Path("/var/lib/rookstride-engine-updates")
ENGINES = ROOT / "engines.json"
PAIR = pathlib.Path("/etc/rookstride-pair/state.json")
SINGLE = pathlib.Path("/var/lib/rookstride-single/protocols.json")
OFFERED = {"strongswan": "6.0.1", "awg": "0.2.13", "xray": "25.1.30", "openvpn": "2.6.14",
           "trusttunnel": "0.9.45", "routes": "1.4.2"}
GROUPS = {"ikev2": "strongswan", "awg": "awg", "xray": "xray", "xhttp": "xray", "openvpn": "openvpn",
          "trusttunnel": "trusttunnel", "hysteria2": "routes", "outline": "routes", "shadowsocks": "routes",
          "naive": "routes"}
PHASES = {"preparing": "Preparing reviewed runtime files", "prepared": "Runtime files prepared; current VPN unchanged",
          "applying": "Restarting the reviewed runtime", "verified": "The updated runtime is running",
          "rolling-back": "Restarting the earlier runtime", "rolled-back": "The earlier runtime is running again",
          "accepted": "The updated runtime was accepted", "cancelled": "The preparation was cancelled",
          "abandoned": "The rollback record was closed"}


def load(path, default=None):
    return json.loads(path.read_text()) if path.exists() else default


def save(path, value):
    path.parent.mkdir(parents=True, exist_ok=True)
    part = path.with_name(path.name + ".part")
    part.write_text(json.dumps(value))
    part.chmod(0o600)
    os.replace(part, path)


def installed():
    """{group: version} of the runtimes this node runs."""
    protocols = list(load(SINGLE, {}))
    current = load(PAIR)
    if current is not None:
        role = current["role"]
        protocols.append(current["plan"].get(role + "_protocol") or ("ikev2" if role == "entry" else "awg"))
    if pathlib.Path("/etc/ipsec.conf").exists():
        protocols.append("ikev2")
    versions = load(ENGINES, {})
    return {GROUPS[p]: versions.get(GROUPS[p], "installed") for p in protocols if p in GROUPS}


def fingerprint(group, version):
    return hashlib.sha256((group + ":" + version).encode()).hexdigest()


def inspect(request):
    return {"groups": [{"group": g, "supported": v != OFFERED[g], "fingerprint": fingerprint(g, v),
                        "installed": v, "offered": OFFERED[g]} for g, v in sorted(installed().items())]}


def folder(request):
    if not re.fullmatch("[a-f0-9]{32}", str(request.get("operation", ""))):
        raise ValueError("Invalid engine update identifier")
    return ROOT / request["operation"]


def record(request, allowed=None):
    path = folder(request) / "state.json"
    current = load(path)
    if current is None:
        raise ValueError("This runtime operation has not started.")
    if allowed is not None and current["state"] not in allowed:
        raise ValueError("This runtime operation is " + current["state"] + ".")
    return path, current


def detach(request, state, then):
    """Records the running state and finishes the step in a detached process."""
    path, current = record(request)
    save(path, dict(current, state=state, phase=PHASES[state]))
    subprocess.Popen([sys.executable, str(folder(request) / "source/server/engine_updates.py"), "run",
                      request["operation"], then], start_new_session=True,
                     stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return load(path)


def run(operation, state):
    path = ROOT / operation / "state.json"
    current = load(path)
    try:
        versions = load(ENGINES, {})
        if state in ("verified", "rolled-back"):
            versions[current["group"]] = current["to" if state == "verified" else "from"]
            save(ENGINES, versions)
        save(path, dict(current, state=state, phase=PHASES[state]))
    except Exception as error:
        failed = {"prepared": "prepare-failed", "verified": "apply-failed", "rolled-back": "rollback-failed"}[state]
        save(path, dict(current, state=failed, phase=PHASES[current["state"]], error=str(error)))


def prepare(request):
    work = folder(request)
    if (work / "state.json").exists():
        return status(request)
    group = request.get("group")
    version = installed().get(group)
    if version is None or fingerprint(group, version) != request.get("fingerprint"):
        raise ValueError("This runtime changed since the review. Review it again.")
    (work / "source/server").mkdir(parents=True, exist_ok=True)
    shutil.copy(pathlib.Path(__file__).resolve(), work / "source/server/engine_updates.py")
    save(work / "state.json", {"state": "preparing", "group": group, "from": version, "to": OFFERED[group]})
    return detach(request, "preparing", "prepared")


def status(request):
    path = folder(request) / "state.json"
    current = load(path)
    return current if current is not None else {"state": "not-started", "phase": "No runtime operation has started"}


def confirmed(request, phrase):
    if request.get("confirmation") != phrase:
        raise ValueError("Confirm with " + phrase)


def apply(request):
    confirmed(request, "RESTART REVIEWED VPN RUNTIMES")
    record(request, ("prepared", "apply-failed"))
    return detach(request, "applying", "verified")


def rollback(request):
    confirmed(request, "RESTART REVIEWED VPN RUNTIMES")
    record(request, ("applying", "verified", "apply-failed", "rollback-failed"))
    return detach(request, "rolling-back", "rolled-back")


def settle(request, allowed, state):
    path, current = record(request, allowed + (state,))
    current.update(state=state, phase=PHASES[state])
    save(path, current)
    return current


def cancel(request):
    return settle(request, ("prepared", "prepare-failed"), "cancelled")


def accept(request):
    confirmed(request, "SAVED CLIENT TRAFFIC VERIFIED")
    return settle(request, ("verified",), "accepted")


def abandon(request):
    confirmed(request, "ABANDON ENGINE ROLLBACK")
    return settle(request, tuple(PHASES) + ("prepare-failed", "apply-failed", "rollback-failed"), "abandoned")


def pair_entry(request):
    current = load(PAIR)
    if current is None or current["role"] != "entry" or current["pair"] != request.get("deployment"):
        raise ValueError("This server is not this pair's entry.")
    return current


def filter_policy(request):
    current = load(PAIR, {})
    return {"enabled": bool(current.get("filtering", current.get("adguard")))}


def guard(request):
    pair_entry(request)
    return {"guarded": True}


def verify_pair(request):
    current = pair_entry(request)
    if current["forwarding"] != "open" or current.get("peer", {}).get("exit_ip") != request.get("expected_exit_ip"):
        raise ValueError("The pair route does not leave through the expected exit address.")
    return {"verified": True}


ACTIONS = {"inspect": inspect, "prepare": prepare, "status": status, "apply": apply, "rollback": rollback,
           "cancel": cancel, "accept": accept, "abandon": abandon, "filter-policy": filter_policy, "guard": guard,
           "verify-pair": verify_pair}


def main():
    if sys.argv[1:2] == ["run"]:
        return run(sys.argv[2], sys.argv[3])
    try:
        request = json.load(sys.stdin)
        action = ACTIONS.get(request.get("action"))
        if action is None:
            raise ValueError("Unknown engine update action")
        print(json.dumps({"ok": True, "result": action(request)}))
    except Exception as error:
        print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
        sys.exit(1)


if __name__ == "__main__":
    main()
