#!/usr/bin/env python3
"""Stands in for server/entry_migration.py in gateway_bundle.zip, which moves a pair's entry to
another server while the VPN identity and users stay (Ssh.entryMigration runs it from the uploaded
bundle). It installs no VPN software: it works on the node state server/pair.py keeps in
/etc/rookstride-pair/state.json. One request on stdin; one reply {"ok": true, "result": ...} or
{"ok": false, "error": ...}. Requests name their "action" and the pair as "deployment":
On the current entry, the operation kept in /etc/rookstride-pair/migration/<operation>.json:
  prepare          {operation, expected_revision, candidate, candidate_fingerprint,
                   endpoint_transfer, new_address, confirmation: "REPLACE ENTRY AND PRESERVE VPN
                   IDENTITY"} -> {state: "preparing"}; sent again on a resume, it answers the
                   recorded state
  candidate-ready  {operation} -> {state: "awaiting-endpoint-switch"}
  commit           {operation, confirmation: "ENDPOINT AND SAVED CLIENT VERIFIED" (same endpoint)
                   or "NEW ENDPOINT CLIENT VERIFIED" (new address), expected_exit_ip,
                   filtering_enabled} -> {state: "accepted"}: this entry retires (forwarding
                   "retired")
  rollback         {operation, confirmation: "ORIGINAL ENDPOINT RESTORED"} -> {state:
                   "rolled-back"}: this entry keeps serving
On the candidate:
  verify-candidate {expected_exit_ip, filtering_enabled} -> {verified: true} when the candidate is
                   this pair's activated entry and its bridge leads to expected_exit_ip
On any node of the pair:
  record-revision  {operation, revision, [entry_endpoint]} -> {revision}; entry_endpoint becomes
                   the pair's VPN address in the node's plan"""
import pathlib, re, sys

sys.path.insert(0, str(pathlib.Path(__file__).resolve().parent))
from pair import ETC, STATE, load, serve, write as save  # noqa: E402  the bundle's pair.py: its node state, atomic write and replies

OPERATIONS = ETC / "migration"



def node(request, role=None):
    current = load(STATE)
    if current is None or current["pair"] != request.get("deployment") or role and current["role"] != role:
        raise ValueError("This server is not this pair's " + (role or "node") + ".")
    return current


def operation(request):
    if not re.fullmatch("[a-f0-9]{32}", str(request.get("operation", ""))):
        raise ValueError("Invalid operation")
    return OPERATIONS / (request["operation"] + ".json")


def recorded(request, allowed):
    node(request, "entry")
    path = operation(request)
    record = load(path)
    if record is None:
        raise ValueError("Prepare the entry replacement first.")
    if record["state"] not in allowed:
        raise ValueError("This entry replacement is " + record["state"] + ".")
    return path, record


def prepare(request):
    current = node(request, "entry")
    path = operation(request)
    if request.get("confirmation") != "REPLACE ENTRY AND PRESERVE VPN IDENTITY":
        raise ValueError("Confirm the reviewed entry replacement")
    record = load(path)
    if record is not None:
        if record["candidate"] != request.get("candidate"):
            raise ValueError("Another replacement entry is recorded for this operation.")
        return {"state": record["state"]}
    if request.get("expected_revision") != current.get("revision", 1):
        raise ValueError("The pair changed since it was inspected. Inspect it again.")
    save(path, {"state": "preparing", "candidate": request.get("candidate"),
                "candidate_fingerprint": request.get("candidate_fingerprint"),
                "endpoint_transfer": bool(request.get("endpoint_transfer")),
                "new_address": bool(request.get("new_address"))})
    return {"state": "preparing"}


def ready(request):
    path, record = recorded(request, ("preparing", "awaiting-endpoint-switch"))
    record["state"] = "awaiting-endpoint-switch"
    save(path, record)
    return {"state": record["state"]}


def verify(request):
    current = node(request, "entry")
    if "activate" not in current["done"] or current["forwarding"] != "open":
        raise ValueError("The replacement entry is not forwarding clients.")
    if current.get("peer", {}).get("exit_ip") != request.get("expected_exit_ip"):
        raise ValueError("The replacement entry does not leave through the pair's exit.")
    return {"verified": True}


def commit(request):
    path, record = recorded(request, ("awaiting-endpoint-switch", "accepted"))
    expected = "NEW ENDPOINT CLIENT VERIFIED" if record["new_address"] else "ENDPOINT AND SAVED CLIENT VERIFIED"
    if request.get("confirmation") != expected:
        raise ValueError("Confirm a verified client on the " + ("new" if record["new_address"] else "same") + " endpoint")
    current = node(request, "entry")
    current["forwarding"] = "retired"
    save(STATE, current)
    record["state"] = "accepted"
    save(path, record)
    return {"state": "accepted"}


def rollback(request):
    if request.get("confirmation") != "ORIGINAL ENDPOINT RESTORED":
        raise ValueError("Confirm the original endpoint is restored")
    path, record = recorded(request, ("preparing", "awaiting-endpoint-switch", "rolled-back"))
    record["state"] = "rolled-back"
    save(path, record)
    return {"state": "rolled-back"}


def record_revision(request):
    current = node(request)
    if not isinstance(request.get("revision"), int):
        raise ValueError("Invalid revision")
    current["revision"] = request["revision"]
    if request.get("entry_endpoint"):
        current["plan"]["server"] = request["entry_endpoint"]
    save(STATE, current)
    return {"revision": current["revision"]}


ACTIONS = {"prepare": prepare, "candidate-ready": ready, "verify-candidate": verify, "commit": commit,
           "rollback": rollback, "record-revision": record_revision}


serve(ACTIONS, "action", "Unknown entry migration action")
