#!/usr/bin/env python3
"""Stands in for server/maintenance.py in gateway_bundle.zip, which updates a pair node's management
helper (the copy of the bundle server/pair.py installed in /opt/rookstride-pair) while the VPN users
stay (Ssh.maintenance runs it from the uploaded bundle, on each node). It installs no VPN software.
The helper's version is the bundle digest in /etc/rookstride-pair/manifest.json; the offered one is
the digest of the uploaded bundle (as server/pair.py computes it). One request on stdin; one reply
{"ok": true, "result": ...} or {"ok": false, "error": ...}. Requests name their "action":
  review    -> {available, installed, offered, role}
  prepare   {the review's fields, operation, confirmation: "UPDATE HELPERS AND KEEP VPN USERS"} ->
            {state: "prepared"}: stages the uploaded helper and keeps the installed one for
            rollback; refused when the helper or the bundle changed since the review
  apply     {operation, expected_exit_ip} -> {state: "verified", helper}: the staged helper
            replaces the installed one; the pair must still leave through expected_exit_ip
  status    {operation} -> {state} ("not-started" when nothing was prepared)
  accept    {operation, confirmation: "CLIENT TRAFFIC VERIFIED"} -> {state: "accepted"}
  rollback  {operation, confirmation: "CLIENT TRAFFIC VERIFIED"} -> {state: "rolled-back"}: the
            kept helper returns
State: /var/lib/rookstride-helper-updates/<operation>/ (state.json, new/, previous/)."""
import json, pathlib, re, shutil, sys

sys.path.insert(0, str(pathlib.Path(__file__).resolve().parent))
import pair  # noqa: E402  the bundle's pair.py: its paths, digest and atomic write

UPDATES = pathlib.Path("/var/lib/rookstride-helper-updates")
MANIFEST = pair.ETC / "manifest.json"
PACKAGE = pathlib.Path(__file__).resolve().parent.parent


def manifest():
    if not MANIFEST.exists():
        raise ValueError("No pair helper is installed on this node.")
    return json.loads(MANIFEST.read_text())


def review(request):
    installed, offered = manifest()["bundle"], pair.digest(PACKAGE)
    current = pair.state() or {}
    return {"available": installed != offered, "installed": installed, "offered": offered,
            "role": current.get("role", "")}


def folder(request):
    if not re.fullmatch("[a-f0-9]{32}", str(request.get("operation", ""))):
        raise ValueError("Invalid operation")
    return UPDATES / request["operation"]


def recorded(request, allowed):
    path = folder(request) / "state.json"
    if not path.exists():
        raise ValueError("Prepare this helper update first.")
    record = json.loads(path.read_text())
    if record["state"] not in allowed:
        raise ValueError("This helper update is " + record["state"] + ".")
    return path, record


def copy(source, target):
    """The helper's folders (server/, gateway/, twohop/, single/) from source to target."""
    for prefix in pair.PREFIXES:
        shutil.rmtree(target / prefix, ignore_errors=True)
        if (source / prefix).is_dir():
            shutil.copytree(source / prefix, target / prefix, ignore=shutil.ignore_patterns("__pycache__"))


def prepare(request):
    if request.get("confirmation") != "UPDATE HELPERS AND KEEP VPN USERS":
        raise ValueError("Confirm the reviewed helper update")
    work = folder(request)
    if (work / "state.json").exists():
        return {"state": json.loads((work / "state.json").read_text())["state"]}
    current = manifest()
    if current["bundle"] != request.get("installed") or pair.digest(PACKAGE) != request.get("offered"):
        raise ValueError("The helper or the bundle changed since the review. Review the update again.")
    copy(PACKAGE, work / "new")
    copy(pair.HOME, work / "previous")
    pair.write(work / "previous.json", current)
    pair.write(work / "state.json", {"state": "prepared", "offered": request["offered"]})
    return {"state": "prepared"}


def apply(request):
    path, record = recorded(request, ("prepared", "verified"))
    work = folder(request)
    if record["state"] == "prepared":
        copy(work / "new", pair.HOME)
        pair.write(MANIFEST, dict(manifest(), bundle=record["offered"]), 0o644)
    current = pair.state() or {}
    exit_ip = current.get("exit_ip") or current.get("peer", {}).get("exit_ip", "")
    if exit_ip != request.get("expected_exit_ip"):
        raise ValueError("The pair no longer leaves through the expected exit address.")
    record["state"] = "verified"
    pair.write(path, record)
    return {"state": "verified", "helper": record["offered"]}


def status(request):
    path = folder(request) / "state.json"
    return json.loads(path.read_text()) if path.exists() else {"state": "not-started"}


def finish(request, rollback):
    if request.get("confirmation") != "CLIENT TRAFFIC VERIFIED":
        raise ValueError("Confirm verified client traffic")
    done = "rolled-back" if rollback else "accepted"
    path, record = recorded(request, ("prepared", "verified", done) if rollback else ("verified", done))
    work = folder(request)
    if rollback and record["state"] == "verified":
        copy(work / "previous", pair.HOME)
        pair.write(MANIFEST, json.loads((work / "previous.json").read_text()), 0o644)
    record["state"] = done
    pair.write(path, record)
    return {"state": done}


ACTIONS = {"review": review, "prepare": prepare, "apply": apply, "status": status,
           "accept": lambda request: finish(request, False), "rollback": lambda request: finish(request, True)}


pair.serve(ACTIONS, "action", "Unknown maintenance action")
