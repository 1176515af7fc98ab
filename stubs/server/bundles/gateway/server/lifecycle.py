#!/usr/bin/env python3
"""Stands in for server/lifecycle.py in gateway_bundle.zip, which inspects an owned two-server pair
and replaces its exit while the entry keeps its VPN users (Ssh.lifecycle runs it from the uploaded
bundle). It installs no VPN software: it works on the node state server/pair.py keeps in
/etc/rookstride-pair/state.json. One request on stdin; one reply {"ok": true, "result": ...} or
{"ok": false, "error": ...}. Requests name their "action":
  inspect      (either node) -> {recognized, deployment, role, revision, read_only, active,
               exit_host, plan {server, exit_host, engine, entry_protocol, exit_protocol, vpn_port,
               tunnel_port}}; read_only until the node's installation finished (entry: activated,
               exit: joined)
The replacement runs on the entry (LifecycleController reaches the entry for every step), each step
{deployment, operation}; the operation is kept in /etc/rookstride-pair/lifecycle/<operation>.json:
  prepare-exit {expected_revision, exit_host, tunnel_port, transport, filter_policy,
               expected_exit_ip, confirmation: "REPLACE EXIT AND KEEP ENTRY USERS"} -> {state:
               "prepared"}; the transport (the new exit's bridge) must lead to expected_exit_ip. Sent
               again on a resume, it answers the recorded state.
  stage        -> {state: "staged"}
  cutover      -> {state: "awaiting-acceptance", exit_ip}: the entry's bridge, exit address and
               tunnel port become the new exit's; the previous ones are kept for rollback
  accept       {confirmation: "CLIENT TRAFFIC VERIFIED"} -> {state: "accepted"}; the revision
               moves on by one
  rollback     {previous_exit_ip} -> {state: "rolled-back"}: the previous bridge returns"""
import pathlib, re, sys

sys.path.insert(0, str(pathlib.Path(__file__).resolve().parent))
from pair import ETC, STATE, load, serve, write as save  # noqa: E402  the bundle's pair.py: its node state, atomic write and replies

OPERATIONS = ETC / "lifecycle"
PLAN = ("server", "exit_host", "engine", "entry_protocol", "exit_protocol", "vpn_port", "tunnel_port")



def inspect(request):
    current = load(STATE)
    if current is None:
        return {"recognized": False}
    plan = current["plan"]
    installed = "activate" in current["done"] if current["role"] == "entry" else "configure" in current["done"]
    return {"recognized": True, "deployment": current["pair"], "role": current["role"],
            "revision": current.get("revision", 1), "read_only": not installed or not (ETC / "manifest.json").exists(),
            "active": current["forwarding"] == "open" if current["role"] == "entry" else installed,
            "exit_host": plan["exit_host"], "plan": {k: plan[k] for k in PLAN if k in plan}}


def entry(request):
    """The entry's state and the recorded operation the request names."""
    current = load(STATE)
    if current is None or current["role"] != "entry" or current["pair"] != request.get("deployment"):
        raise ValueError("Run exit replacement steps on this pair's entry.")
    if not re.fullmatch("[a-f0-9]{32}", str(request.get("operation", ""))):
        raise ValueError("Invalid operation")
    return current, OPERATIONS / (request["operation"] + ".json")


def prepare(request):
    current, path = entry(request)
    if request.get("confirmation") != "REPLACE EXIT AND KEEP ENTRY USERS":
        raise ValueError("Confirm the reviewed exit replacement")
    recorded = load(path)
    if recorded is not None:
        if recorded["request"]["exit_host"] != request.get("exit_host"):
            raise ValueError("Another replacement exit is recorded for this operation.")
        return {"state": recorded["state"]}
    if request.get("expected_revision") != current.get("revision", 1):
        raise ValueError("The pair changed since it was inspected. Inspect it again.")
    if not request.get("transport") or request["transport"].get("exit_ip") != request.get("expected_exit_ip"):
        raise ValueError("The replacement bridge does not lead to the reviewed exit address.")
    previous = {k: current["plan"][k] for k in ("exit_host", "tunnel_port")}
    save(path, {"state": "prepared", "request": request, "previous": dict(previous, peer=current.get("peer"))})
    return {"state": "prepared"}


def step(request, allowed, state):
    current, path = entry(request)
    recorded = load(path)
    if recorded is None:
        raise ValueError("Prepare the exit replacement first.")
    if recorded["state"] not in allowed + (state,):
        raise ValueError("This replacement is " + recorded["state"] + ".")
    return current, path, recorded


def stage(request):
    current, path, recorded = step(request, ("prepared",), "staged")
    recorded["state"] = "staged"
    save(path, recorded)
    return {"state": "staged"}


def cutover(request):
    current, path, recorded = step(request, ("staged",), "awaiting-acceptance")
    prepared = recorded["request"]
    current["peer"] = prepared["transport"]
    current["plan"].update(exit_host=prepared["exit_host"], tunnel_port=prepared["tunnel_port"])
    save(STATE, current)
    recorded["state"] = "awaiting-acceptance"
    save(path, recorded)
    return {"state": "awaiting-acceptance", "exit_ip": prepared["expected_exit_ip"]}


def accept(request):
    if request.get("confirmation") != "CLIENT TRAFFIC VERIFIED":
        raise ValueError("Confirm verified client traffic")
    current, path, recorded = step(request, ("awaiting-acceptance",), "accepted")
    if recorded["state"] != "accepted":
        current["revision"] = current.get("revision", 1) + 1
        save(STATE, current)
        recorded["state"] = "accepted"
        save(path, recorded)
    return {"state": "accepted"}


def rollback(request):
    current, path, recorded = step(request, ("prepared", "staged", "awaiting-acceptance"), "rolled-back")
    previous = recorded["previous"]
    if (previous["peer"] or {}).get("exit_ip") != request.get("previous_exit_ip"):
        raise ValueError("The previous exit address does not match this entry's earlier bridge.")
    current["peer"] = previous["peer"]
    current["plan"].update(exit_host=previous["exit_host"], tunnel_port=previous["tunnel_port"])
    save(STATE, current)
    recorded["state"] = "rolled-back"
    save(path, recorded)
    return {"state": "rolled-back"}


ACTIONS = {"inspect": inspect, "prepare-exit": prepare, "stage": stage, "cutover": cutover, "accept": accept,
           "rollback": rollback}


serve(ACTIONS, "action", "Unknown lifecycle action")
