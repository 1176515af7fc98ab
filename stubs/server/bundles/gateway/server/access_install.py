#!/usr/bin/env python3
"""Stands in for server/access_install.py in gateway_bundle.zip, which enables the delegated
administrator module on a server (AdminAccessController.enable runs it through Ssh.access from the
uploaded /tmp stage, as root).
Request on stdin: {"schema": 1, "operation": "enable", "server_id", "deployment_id",
"endpoint": {"host", "port", "fingerprint"}}. It installs gateway/rookstride-access from the
package as /usr/local/sbin/rookstride-access and writes the module's identity to the authority
database /var/lib/rookstride-access/authority.sqlite, table records(kind, id, value JSON), row
('meta', 'config') = {server_id, deployment_id, endpoint, disabled: false}. An existing module keeps
its grants; one of another server or deployment is refused.
Reply: {"ok": true, "result": {"enabled": true, "server_id", "revision"}} or {"ok": false, "error"}."""
import json, os, pathlib, shutil, sqlite3, sys

ROOT = pathlib.Path("/var/lib/rookstride-access")
HELPER = pathlib.Path("/usr/local/sbin/rookstride-access")


def enable(request):
    if request.get("schema") != 1 or request.get("operation") != "enable":
        raise ValueError("Unsupported administrator module request")
    endpoint = request["endpoint"]
    config = {"server_id": request["server_id"], "deployment_id": request["deployment_id"], "disabled": False,
              "endpoint": {"host": endpoint["host"], "port": int(endpoint["port"]), "fingerprint": endpoint["fingerprint"]}}
    ROOT.mkdir(mode=0o755, parents=True, exist_ok=True)
    ROOT.chmod(0o755)
    database = ROOT / "authority.sqlite"
    with sqlite3.connect(database) as connection:
        connection.execute("CREATE TABLE IF NOT EXISTS records (kind TEXT NOT NULL, id TEXT NOT NULL, "
                           "value TEXT NOT NULL, PRIMARY KEY (kind, id))")
        row = connection.execute("SELECT value FROM records WHERE kind=? AND id=?", ("meta", "config")).fetchone()
        if row is not None:
            old = json.loads(row[0])
            if (old["server_id"], old["deployment_id"]) != (config["server_id"], config["deployment_id"]):
                raise ValueError("The retained administrator module belongs to a different server identity.")
        connection.execute("INSERT OR REPLACE INTO records VALUES (?, ?, ?)", ("meta", "config", json.dumps(config)))
        connection.execute("INSERT OR IGNORE INTO records VALUES (?, ?, ?)", ("meta", "revision", json.dumps({"revision": 1})))
        revision = json.loads(connection.execute("SELECT value FROM records WHERE kind=? AND id=?",
                                                 ("meta", "revision")).fetchone()[0])["revision"]
    database.chmod(0o600)
    part = HELPER.with_name(HELPER.name + ".part")
    shutil.copyfile(pathlib.Path(__file__).resolve().parent.parent / "gateway/rookstride-access", part)
    part.chmod(0o755)
    os.replace(part, HELPER)
    return {"enabled": True, "server_id": config["server_id"], "revision": revision}


try:
    print(json.dumps({"ok": True, "result": enable(json.load(sys.stdin))}))
except Exception as error:
    print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
    sys.exit(1)
