#!/usr/bin/env python3
"""Stands in for server/reset.py in gateway_bundle.zip, which removes the VPN setup from a server
after the owner reviewed it (Ssh.reset runs it from the uploaded bundle). One request on stdin
{"mode": ..., ...}; one reply {"ok": true, "result": ...} or {"ok": false, "error": ...} on stdout.
The modes are the functions listed in MODES, each mode(request) -> result:
  plan   the single gateway's managed paths that exist -> {token, paths}; the plan is kept in
         /var/lib/rookstride-reset/plan.json until applied
  apply  {token, confirmation} -> {reset: true, removed}: removes the reviewed paths, only with the
         latest plan's token, the phrase "DELETE VPN" and the same managed paths still present
  node-plan, node-apply, pair-plan, pair-apply   a pair node's reset, handed to pair.py's reset()
Ubuntu, SSH and the cached public components (/var/cache/rookstride) stay."""
import json, os, pathlib, secrets, shutil, sys

sys.dont_write_bytecode = True
sys.path.insert(0, str(pathlib.Path(__file__).resolve().parent))
import pair  # noqa: E402  the bundle's pair.py beside this file: the pair modes and the reply
from pair import serve  # noqa: E402

PLAN = pathlib.Path("/var/lib/rookstride-reset/plan.json")
MANAGED = ("/etc/single-vps-vpn", "/etc/ipsec.conf", "/usr/local/sbin/rookstride-admin", "/var/lib/rookstride",
           "/var/lib/rookstride-single", "/opt/rookstride", "/opt/rookstride-single")


def present():
    return [path for path in MANAGED if os.path.lexists(path)]


def plan(request):
    token = secrets.token_hex(16)
    PLAN.parent.mkdir(parents=True, exist_ok=True)
    PLAN.write_text(json.dumps({"token": token, "paths": present()}))
    return {"token": token, "paths": present()}


def apply(request):
    if request.get("confirmation") != "DELETE VPN":
        raise ValueError("Type DELETE VPN to continue")
    reviewed = json.loads(PLAN.read_text()) if PLAN.exists() else {}
    if not request.get("token") or request.get("token") != reviewed.get("token") or reviewed["paths"] != present():
        raise ValueError("The server changed since its review. Review the reset again.")
    for path in reviewed["paths"]:
        if os.path.isdir(path) and not os.path.islink(path):
            shutil.rmtree(path)
        else:
            os.unlink(path)
    shutil.rmtree(PLAN.parent)
    return {"reset": True, "removed": reviewed["paths"]}


# node-plan, node-apply, pair-plan and pair-apply: a pair node's, done by pair.py's reset().
MODES = {"plan": plan, "apply": apply, **dict.fromkeys(("node-plan", "node-apply", "pair-plan", "pair-apply"), pair.reset)}

serve(MODES, "mode", "Unknown reset mode")
