#!/usr/bin/env python3
"""Stands in for the server side of the app's public component cache (single/artifact_bridge.py in
gateway_bundle.zip and single_bundle.zip). One command on stdin, one enveloped reply on stdout:
  prepare {ids, reuse_installed}  ready: cached here; reused: none; phone_required: the rest
  commit {id, nonce}              installs /tmp/rookstride-artifact-<nonce>/<id> into the cache
                                  once its size and sha256 match the catalog beside this file
  status {id}                     ready: whether the cache holds it
The cache is /var/cache/rookstride/artifacts/<sha256>, root-owned files of mode 0644. Every reply
repeats schema, catalog_sha256, architecture and machine. Nothing is downloaded or installed."""
import hashlib, json, os, pathlib, platform, re, sys

CACHE = pathlib.Path("/var/cache/rookstride/artifacts")


def cached(asset):
    path = CACHE / asset["sha256"]
    return path.is_file() and not path.is_symlink() and hashlib.sha256(path.read_bytes()).hexdigest() == asset["sha256"]


def main(request):
    catalog = (pathlib.Path(__file__).resolve().parent / "public-artifacts.json").read_bytes()
    binding = {"schema": 1, "catalog_sha256": hashlib.sha256(catalog).hexdigest(), "architecture": platform.machine(),
               "machine": hashlib.sha256(pathlib.Path("/etc/machine-id").read_bytes()).hexdigest()}
    if any(request.get(key) != value for key, value in binding.items()):
        raise ValueError("This request is for another component catalog or server.")
    artifacts = json.loads(catalog)["artifacts"]
    asset = lambda name: artifacts[name]["assets"][binding["architecture"]]
    action = request.get("action")
    if action == "prepare":
        ready = [name for name in request["ids"] if cached(asset(name))]
        return {**binding, "ready": ready, "reused": [], "phone_required": [n for n in request["ids"] if n not in ready]}
    if action == "commit":
        name, nonce = request["id"], request["nonce"]
        if name not in artifacts or not re.fullmatch("[a-f0-9]{32}", nonce):
            raise ValueError("Invalid public component upload.")
        data = (pathlib.Path("/tmp/rookstride-artifact-" + nonce) / name).read_bytes()
        if len(data) != asset(name)["bytes"] or hashlib.sha256(data).hexdigest() != asset(name)["sha256"]:
            raise ValueError("The uploaded public component does not match the catalog.")
        CACHE.mkdir(parents=True, exist_ok=True)
        part = CACHE / (".part-" + nonce)
        part.write_bytes(data); os.chown(part, 0, 0); part.chmod(0o644)
        os.replace(part, CACHE / asset(name)["sha256"])
        return {**binding, "id": name, "ready": True}
    if action == "status":
        return {**binding, "id": request["id"], "ready": cached(asset(request["id"]))}
    raise ValueError("Unknown public component action.")


try:
    print(json.dumps({"ok": True, "result": main(json.load(sys.stdin))}))
except Exception as error:
    print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
    sys.exit(1)
