#!/usr/bin/env python3
"""Stands in for reinstall/run.py in reinstall_bundle.zip, the planner and starter of a remote Ubuntu
reinstall the app drives over SSH (Ssh.reinstall(bundle, ...) runs it from the uploaded /tmp stage;
Ssh.reinstall(request) runs the status adapter it leaves, /var/lib/rookstride-reinstall/<job>/adapter/
run.py, which is this same file). No disk is wiped and no installer boots: the stand-in server plays
the reinstall and its reboot. One request on stdin; one reply {"ok": true, "result": ...} or
{"ok": false, "error": ...}. Requests name their "action":
  plan    {version, [paired_operation]} -> {job, token, fingerprint, version}: the image offers Ubuntu
          24.04 only; a new ECDSA P-256 host key for the returning OS is made and kept with the plan
          in /var/lib/rookstride-reinstall/<job>/ (fingerprint as Ssh.fingerprint prints it)
  start   {job, token, confirmation: "WIPE SERVER AND REINSTALL UBUNTU", password, ssh_port} -> {job}:
          copies this file to the job's adapter/run.py and runs the job from there, detached
  status  {job} (the adapter) -> {job, state: running | rebooting | failed, stage: 1-3, phase}
  run <job>  the detached job: two installer phases, then "rebooting": the server's host keys are
          fresh, its ECDSA key the planned one and its Ed25519 key a new one, root's password is the
          one sent, sshd reloads its keys without ending open sessions (kill -HUP the pid in
          $ROOKSTRIDE_STANDIN/sshd.pid), what earlier installs left is removed (/opt/*,
          /usr/local/sbin/*, /etc/rookstride-*, /etc/single-vps-vpn, /etc/ipsec.conf,
          /etc/sudoers.d/rookstride-*, /var/lib/rookstride*), and
          /etc/rookstride-reinstall-result.json {job, state: "complete", version} is written (on a
          failure: state "failed" and /etc/rookstride-reinstall-error.json {job, state, phase}).
The machine id, os-release, /root and the component cache (/var/cache/rookstride) stay: they are the
stand-in server's own."""
import base64, glob, hashlib, json, os, pathlib, re, secrets, shutil, subprocess, sys, time

ROOT = pathlib.Path("/var/lib/rookstride-reinstall")
RESULT = pathlib.Path("/etc/rookstride-reinstall-result.json")
CONFIRMATION = "WIPE SERVER AND REINSTALL UBUNTU"
WIPED = ("/opt/*", "/usr/local/sbin/*", "/etc/rookstride-*", "/etc/single-vps-vpn", "/etc/ipsec.conf",
         "/etc/sudoers.d/rookstride-*", "/var/lib/rookstride*")


def write(path, text, mode=0o600):
    path.parent.mkdir(parents=True, exist_ok=True)
    part = path.with_name(path.name + ".part")
    part.write_text(text)
    part.chmod(mode)
    os.replace(part, path)


def folder(request):
    job = str(request.get("job", ""))
    if not re.fullmatch("[a-f0-9]{32}", job) or not (ROOT / job / "plan.json").exists():
        raise ValueError("Unknown OS reinstall job")
    return ROOT / job


def fingerprint(public):
    blob = base64.b64decode(public.split()[1])
    return "SHA256:" + base64.b64encode(hashlib.sha256(blob).digest()).decode().rstrip("=")


def plan(request):
    version = request.get("version")
    if version != "24.04":
        raise ValueError("This image installs Ubuntu 24.04.")
    job = secrets.token_hex(16)
    (ROOT / job).mkdir(parents=True, mode=0o700)
    subprocess.run(["ssh-keygen", "-q", "-t", "ecdsa", "-b", "256", "-N", "", "-C", "rookstride-reinstall",
                    "-f", str(ROOT / job / "host_key")], check=True, stdout=subprocess.DEVNULL)
    result = {"job": job, "token": secrets.token_hex(16), "version": version,
              "fingerprint": fingerprint((ROOT / job / "host_key.pub").read_text())}
    if request.get("paired_operation"):
        result["paired_operation"] = request["paired_operation"]
    write(ROOT / job / "plan.json", json.dumps(result))
    return result


def start(request):
    job = folder(request)
    reviewed = json.loads((job / "plan.json").read_text())
    if request.get("token") != reviewed["token"] or request.get("confirmation") != CONFIRMATION:
        raise ValueError("Review the reinstall plan and type " + CONFIRMATION)
    if not request.get("password"):
        raise ValueError("Choose the new root password.")
    if (job / "status.json").exists():
        raise ValueError("This reinstall has already started.")
    write(job / "password", request["password"])
    adapter = job / "adapter" / "run.py"
    adapter.parent.mkdir(exist_ok=True)
    shutil.copy(__file__, adapter)
    record(job, "running", 1, "Verifying the Ubuntu image")
    subprocess.Popen([sys.executable, str(adapter), "run", reviewed["job"]], start_new_session=True,
                     stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return {"job": reviewed["job"]}


def record(job, state, stage, phase):
    write(job / "status.json", json.dumps({"job": job.name, "state": state, "stage": stage, "phase": phase}))


def status(request):
    return json.loads((folder(request) / "status.json").read_text())


def run(name):
    try:
        reboot(name)
    except Exception as error:
        if (ROOT / name).is_dir():
            record(ROOT / name, "failed", 3, str(error))
        write(pathlib.Path("/etc/rookstride-reinstall-error.json"),
              json.dumps({"job": name, "state": "failed", "phase": str(error)}), 0o644)


def reboot(name):
    job = ROOT / name
    reviewed = json.loads((job / "plan.json").read_text())
    time.sleep(0.5)
    record(job, "running", 2, "Preparing the boot installer")
    time.sleep(0.5)
    record(job, "rebooting", 3, "Restarting into the installer")
    time.sleep(0.5)
    # The returning OS: the planned ECDSA host key, a new Ed25519 one, root's new password, sshd reloaded.
    subprocess.run(["ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "rookstride-reinstall",
                    "-f", str(job / "ed25519_key")], check=True, stdout=subprocess.DEVNULL)
    hashed = subprocess.run(["openssl", "passwd", "-6", "-stdin"], input=(job / "password").read_text(),
                            capture_output=True, text=True, check=True).stdout.strip()
    for kind, made in (("ecdsa", "host_key"), ("ed25519", "ed25519_key")):
        for suffix, mode in (("", 0o600), (".pub", 0o644)):
            part = pathlib.Path(f"/etc/ssh/ssh_host_{kind}_key{suffix}.part")
            part.write_bytes((job / (made + suffix)).read_bytes())
            part.chmod(mode)
            os.replace(part, part.with_suffix(""))
    shadow = pathlib.Path("/etc/shadow")
    lines = [re.sub("^root:[^:]*:", lambda m: "root:" + hashed + ":", line) for line in shadow.read_text().splitlines()]
    stat = shadow.stat()
    part = pathlib.Path("/etc/shadow.part")
    part.write_text("\n".join(lines) + "\n")
    os.chown(part, stat.st_uid, stat.st_gid)
    part.chmod(stat.st_mode & 0o777)
    os.replace(part, shadow)
    sshd = pathlib.Path(os.environ["ROOKSTRIDE_STANDIN"]) / "sshd.pid"
    os.kill(int(sshd.read_text()), 1)
    time.sleep(1)
    for pattern in WIPED:
        for path in glob.glob(pattern):
            shutil.rmtree(path) if os.path.isdir(path) and not os.path.islink(path) else os.unlink(path)
    write(RESULT, json.dumps({"job": name, "state": "complete", "version": reviewed["version"]}), 0o644)


ACTIONS = {"plan": plan, "start": start, "status": status}


def main():
    if sys.argv[1:2] == ["run"]:
        return run(sys.argv[2])
    try:
        request = json.load(sys.stdin)
        action = ACTIONS.get(request.get("action"))
        if action is None:
            raise ValueError("Unknown reinstall action")
        print(json.dumps({"ok": True, "result": action(request)}))
    except Exception as error:
        print(json.dumps({"ok": False, "error": str(error) or type(error).__name__}))
        sys.exit(1)


if __name__ == "__main__":
    main()
