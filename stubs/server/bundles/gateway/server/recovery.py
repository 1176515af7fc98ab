#!/usr/bin/env python3
"""Stands in for server/recovery.py in gateway_bundle.zip, which exports and restores a pair node's
VPN identity (its keys, first user and VPN users) for the owner recovery file and for server
replacements (Ssh.recovery runs it from the uploaded bundle). It works on the node state server/pair.py
keeps in /etc/rookstride-pair/state.json. One request on stdin; one reply {"ok": true, "result": ...}
or {"ok": false, "error": ...}. Requests name their "action":
  export         -> {schema: 2, purpose: "rookstride-owner-recovery-node", deployment, role,
                 adapter: "<protocol>-identity-v1", state {protocol, initialLogin, instance, users
                 [{login, enabled, password, [person, device, shared]}]}, initial_user {login,
                 password}, plan (the pair request fields and the fixed addressing), filter_policy
                 {enabled}, identity {public_key, [shared]}}. The exit's first user is its bridge account "bridge".
  rehearse-pair  {archive, plans: {entry, exit}} -> {readiness_schema: 2, verified: true} when both
                 archived nodes belong to this node's pair and their plans match the ones sent
  restore        {snapshot, confirmation: "RESTORE REVIEWED VPN IDENTITY", [new_endpoint,
                 endpoint_confirmation: "ISSUE UPDATED CLIENT CONNECTIONS"]} on a node bootstrapped
                 for the same pair and role -> {restored: true, usage_generation}: the keys and users
                 become the snapshot's and a new instance (the usage generation) begins, once per
                 snapshot on a node (a repeat reports the same generation)
  filter-policy  -> {enabled}
  apply-filter-policy {policy, confirmation: "PRESERVE REVIEWED FILTERING"} -> {enabled}
  entry-bridge   {deployment, operation} (exit) -> the bridge material pair.py's material gives"""
import json, pathlib, secrets, sys

sys.path.insert(0, str(pathlib.Path(__file__).resolve().parent))
from pair import STATE, serve, write  # noqa: E402  the bundle's pair.py: its node state, atomic write and replies

REQUEST = ("pair", "role", "server", "exit_host", "vpn_port", "tunnel_port", "engine", "access_mode",
           "entry_protocol", "exit_protocol")
ADDRESSING = {"client_pool": "10.66.0.0/24", "test_ip": "10.249.255.254", "entry_address": "10.253.0.2/30",
              "exit_address": "10.253.0.1/30", "route_table": 51831}


def state():
    if not STATE.exists():
        raise ValueError("No pair is installed on this node.")
    return json.loads(STATE.read_text())


def save(current):
    write(STATE, current)


def plan(request):
    return dict({k: request[k] for k in REQUEST if k in request}, **ADDRESSING)


def filtering(current):
    return bool(current.get("filtering", current.get("adguard")))


def export(request):
    current = state()
    role, protocol = current["role"], current["plan"].get(current["role"] + "_protocol", "awg")
    if role == "entry":
        users = [dict(u, enabled=u.get("enabled", True)) for u in current.get("users", [])]
        first = {"login": users[0]["login"], "password": users[0]["password"]}
    else:
        users, first = [], {"login": "bridge", "password": current["shared"]["psk"]}
    identity = {k: current[k] for k in ("public_key", "shared") if k in current}
    return {"schema": 2, "purpose": "rookstride-owner-recovery-node", "deployment": current["pair"], "role": role,
            "adapter": protocol + "-identity-v1", "plan": plan(current["plan"]), "initial_user": first,
            "state": {"protocol": protocol, "initialLogin": first["login"], "instance": current["instance"],
                      "users": users},
            "filter_policy": {"enabled": filtering(current)}, "identity": identity}


def rehearse(request):
    current, archive = state(), request.get("archive", {})
    for role in ("entry", "exit"):
        node = archive.get("nodes", {}).get(role, {})
        if node.get("deployment") != current["pair"] or node.get("role") != role \
                or node.get("plan") != plan(request.get("plans", {}).get(role, {})):
            raise ValueError("The recovery archive does not match this pair's " + role + ".")
    return {"readiness_schema": 2, "verified": True}


def restore(request):
    current, snapshot = state(), request.get("snapshot", {})
    if request.get("confirmation") != "RESTORE REVIEWED VPN IDENTITY":
        raise ValueError("Confirm the reviewed VPN identity restore")
    if snapshot.get("purpose") != "rookstride-owner-recovery-node" or snapshot.get("deployment") != current["pair"] \
            or snapshot.get("role") != current["role"]:
        raise ValueError("This snapshot belongs to another pair node.")
    if request.get("new_endpoint"):
        if request.get("endpoint_confirmation") != "ISSUE UPDATED CLIENT CONNECTIONS":
            raise ValueError("Confirm the updated client connections")
        current["plan"]["server"] = request["new_endpoint"]
    current.update(snapshot.get("identity", {}))
    if current["role"] == "entry":
        current["users"] = [dict(u, enabled=u.get("enabled", True)) for u in snapshot["state"]["users"]]
    # A repeated restore of the same snapshot reports the generation the first one began.
    if current.get("restored_from") != snapshot["state"]["instance"]:
        current.update(instance=secrets.token_hex(16), restored_from=snapshot["state"]["instance"])
    save(current)
    return {"restored": True, "usage_generation": current["instance"]}


def filter_policy(request):
    return {"enabled": filtering(state())}


def apply_filter_policy(request):
    current = state()
    if request.get("confirmation") != "PRESERVE REVIEWED FILTERING":
        raise ValueError("Confirm the reviewed filtering")
    current["filtering"] = bool(request.get("policy", {}).get("enabled"))
    save(current)
    return {"enabled": current["filtering"]}


def entry_bridge(request):
    current = state()
    if current["role"] != "exit" or request.get("deployment") != current["pair"]:
        raise ValueError("Only this pair's exit issues an entry bridge.")
    return {"endpoint": current["plan"]["exit_host"], "port": current["plan"]["tunnel_port"],
            "public_key": current["public_key"], "exit_ip": current["exit_ip"], "shared": current["shared"]}


ACTIONS = {"export": export, "rehearse-pair": rehearse, "restore": restore, "filter-policy": filter_policy,
           "apply-filter-policy": apply_filter_policy, "entry-bridge": entry_bridge}


serve(ACTIONS, "action", "Unknown recovery action")
