#!/usr/bin/env python3
"""Stand-in for the reseller panel server the Android M3U player app talks to.

The real reseller panel can't be had here, so this stub serves the same contract
from panel-data.json (re-read on every request) and the files beside it:
  POST /api/device-config.php  {"mac": ID, "playlist_id": N?}
  GET  /api/app-config.php?mac=ID
  GET  /playlists/<file>   M3U; "{BASE}" -> http://<Host>; ETag/Last-Modified/304/gzip
  GET  /media/<file>       PNGs + sample.ts (made at start if absent)
  GET  /live|movie|series/...  -> media/sample.ts
Usage: panel.py serve [--port 8765]
       panel.py register MAC [PLAYLIST_ID ...] [--status active|blocked|inactive] [--name N]
Python 3 standard library only.
"""
import argparse, email.utils, gzip, hashlib, json, os, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "panel-data.json")
PLAYLISTS = os.path.join(HERE, "playlists")
MEDIA = os.path.join(HERE, "media")
LOCK = threading.Lock()
# name -> (width, height, rgb): solid-colour PNGs, distinct colours
PNGS = {"bg-mobile.png": (9, 16, (20, 40, 90)), "bg-tv.png": (16, 9, (90, 20, 60)),
        "banner1.png": (32, 12, (230, 120, 20)), "banner2.png": (32, 12, (30, 160, 80)),
        "reseller-logo.png": (16, 16, (240, 200, 0)), "logo.png": (8, 8, (200, 30, 30)),
        "poster.png": (8, 12, (120, 60, 200))}
CTYPES = {".png": "image/png", ".ts": "video/mp2t", ".m3u": "audio/x-mpegurl; charset=utf-8"}


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def ensure_media():
    files = {n: png(*spec) for n, spec in PNGS.items()}
    files["sample.ts"] = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 16  # MPEG-TS null packets
    for name, body in files.items():
        path = os.path.join(MEDIA, name)
        if not os.path.exists(path):
            with open(path, "wb") as f:
                f.write(body)


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def save(d):
    tmp = DATA + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(d, f, ensure_ascii=False, indent=2)
        f.write("\n")
    os.replace(tmp, DATA)


def m3u_text(name, base):
    """The M3U as served: '#STUB:ESPORTES N' expands to N channels, {BASE} -> base."""
    with open(os.path.join(PLAYLISTS, name), encoding="utf-8") as f:
        out = []
        for ln in f.read().splitlines():
            if ln.startswith("#STUB:ESPORTES "):
                for n in range(1, int(ln.split()[1]) + 1):
                    out += ['#EXTINF:-1 tvg-id="esporte%d" tvg-logo="{BASE}/media/logo.png" '
                            'group-title="Esportes",Esporte %03d HD' % (n, n),
                            "{BASE}/live/esporte%d.ts" % n]
            else:
                out.append(ln)
    return "\n".join(out).replace("{BASE}", base) + "\n"


def absolutize(v, base):
    if isinstance(v, dict):
        return {k: absolutize(x, base) for k, x in v.items()}
    if isinstance(v, list):
        return [absolutize(x, base) for x in v]
    if isinstance(v, str):
        return base + v if v.startswith("/") else v.replace("{BASE}", base)
    return v


def safe(name):
    return name if name and name == os.path.basename(name) and not name.startswith(".") else None


class Handler(BaseHTTPRequestHandler):
    server_version = "PanelStub/1"
    protocol_version = "HTTP/1.1"  # every response has Content-Length (or is a 304)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def send(self, code, body=b"", ctype=None, headers=()):
        self.send_response(code)
        if ctype:
            self.send_header("Content-Type", ctype)
        for k, v in headers:
            self.send_header(k, v)
        if code != 304:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD" and code != 304:
            self.wfile.write(body)

    def json(self, code, obj):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def cached(self, body, mtime, ctype, gz=False):
        etag = '"%s"' % hashlib.sha1(body).hexdigest()[:20]
        h = [("ETag", etag), ("Last-Modified", email.utils.formatdate(mtime, usegmt=True)),
             ("Cache-Control", "no-cache")]
        inm, ims = self.headers.get("If-None-Match"), self.headers.get("If-Modified-Since")
        fresh = False
        if inm is not None:  # If-None-Match wins over If-Modified-Since
            fresh = inm.strip() == "*" or etag in [t.strip().removeprefix("W/") for t in inm.split(",")]
        elif ims:
            try:
                fresh = email.utils.parsedate_to_datetime(ims).timestamp() >= int(mtime)
            except (TypeError, ValueError):
                pass
        if gz:
            h.append(("Vary", "Accept-Encoding"))
        if fresh:
            return self.send(304, headers=h)
        if gz and "gzip" in self.headers.get("Accept-Encoding", ""):
            body = gzip.compress(body, mtime=0)
            h.append(("Content-Encoding", "gzip"))
        self.send(200, body, ctype, h)

    def do_GET(self):
        u = urlsplit(self.path)
        parts = u.path.split("/")
        try:
            if u.path == "/api/app-config.php":
                return self.app_config(parse_qs(u.query).get("mac", [""])[0])
            if len(parts) == 3 and parts[1] == "playlists" and safe(parts[2]):
                path = os.path.join(PLAYLISTS, parts[2])
                if os.path.isfile(path):
                    body = m3u_text(parts[2], self.base()).encode()
                    return self.cached(body, os.path.getmtime(path), CTYPES[".m3u"], gz=True)
            path = None
            if len(parts) == 3 and parts[1] == "media" and safe(parts[2]):
                path = os.path.join(MEDIA, parts[2])
            elif len(parts) > 2 and parts[1] in ("live", "movie", "series"):
                path = os.path.join(MEDIA, "sample.ts")
            if path and os.path.isfile(path):
                with open(path, "rb") as f:
                    body = f.read()
                ctype = CTYPES.get(os.path.splitext(path)[1], "application/octet-stream")
                return self.cached(body, os.path.getmtime(path), ctype)
            self.json(404, {"error": "not_found", "message": "Recurso não encontrado."})
        except (OSError, ValueError, KeyError) as e:
            self.json(500, {"error": "server_error", "message": str(e)})

    do_HEAD = do_GET

    def do_POST(self):
        if urlsplit(self.path).path != "/api/device-config.php":
            return self.json(404, {"error": "not_found", "message": "Recurso não encontrado."})
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            req = json.loads(raw)
        except ValueError:  # tolerate form-encoded bodies too
            req = {k: v[0] for k, v in parse_qs(raw).items()}
        if not isinstance(req, dict) or not req.get("mac"):
            return self.json(400, {"error": "bad_request", "message": "Informe o campo mac."})
        try:
            self.device_config(str(req["mac"]).strip().upper(), req.get("playlist_id"))
        except (OSError, ValueError, KeyError) as e:
            self.json(500, {"error": "server_error", "message": str(e)})

    def device_config(self, mac, want):
        data = load()
        dev = data["devices"].get(mac)
        if not dev:
            return self.json(404, {"error": "invalid_device",
                                   "message": "Dispositivo não cadastrado. Informe o código ao seu revendedor."})
        status = dev.get("status", "active")
        if status != "active":
            blocked = status == "blocked"
            return self.json(403, {
                "error": "device_blocked" if blocked else "device_inactive",
                "message": "Dispositivo bloqueado. Fale com o suporte." if blocked
                else "Dispositivo inativo. Renove sua assinatura com o revendedor.",
                "support_phone": dev.get("support_phone") or data["app_config"]["reseller"]["support_phone"]})
        pls = data["playlists"]
        ids = [int(i) for i in dev.get("playlists") or [] if str(i) in pls]
        if not ids:
            return self.json(200, {"status": "no_playlist",
                                   "message": "Nenhuma lista vinculada a este dispositivo ainda."})
        if want is not None:
            try:
                want = int(want)
            except (TypeError, ValueError):
                want = None
            if want not in ids:
                return self.json(404, {"error": "playlist_not_found",
                                       "message": "Lista não encontrada para este dispositivo."})
            if dev.get("last_playlist") != want:
                with LOCK:  # remember as the device's last chosen playlist
                    d = load()
                    if mac in d["devices"]:
                        d["devices"][mac]["last_playlist"] = want
                        save(d)
            sel = want
        else:
            sel = dev.get("last_playlist") if dev.get("last_playlist") in ids else ids[0]
        p, base = pls[str(sel)], self.base()
        src = ({"content": m3u_text(p["file"], base)} if p.get("inline")
               else {"url": base + "/playlists/" + p["file"]})
        self.json(200, {"status": "ok", "playlists": [{"id": i, "name": pls[str(i)]["name"]} for i in ids],
                        "selected": {"id": sel, "name": p["name"], "type": "m3u", "source": src}})

    def app_config(self, mac):
        data = load()
        cfg = absolutize(data["app_config"], self.base())
        dev = data["devices"].get(mac.strip().upper())
        if dev:
            cfg["client_name"] = dev.get("client_name", "")
        self.json(200, cfg)


def register(mac, ids, status, name):
    d = load()
    mac = mac.strip().upper()
    for i in ids:
        if str(i) not in d["playlists"]:
            sys.exit("unknown playlist id %d (have: %s)" % (i, ", ".join(d["playlists"])))
    dev = d["devices"].setdefault(mac, {
        "status": "active", "support_phone": d["app_config"]["reseller"]["support_phone"],
        "client_name": "Cliente", "playlists": [], "last_playlist": None})
    if ids:
        dev["playlists"] = ids
    if status:
        dev["status"] = status
    if name:
        dev["client_name"] = name
    if dev.get("last_playlist") not in dev["playlists"]:
        dev["last_playlist"] = None
    save(d)
    print(mac, json.dumps(dev, ensure_ascii=False))


def main():
    ap = argparse.ArgumentParser(description="Reseller panel stand-in")
    sub = ap.add_subparsers(dest="cmd", required=True)
    s = sub.add_parser("serve")
    s.add_argument("--port", type=int, default=8765)
    r = sub.add_parser("register")
    r.add_argument("mac")
    r.add_argument("playlist_ids", nargs="*", type=int)
    r.add_argument("--status", choices=["active", "blocked", "inactive"])
    r.add_argument("--name")
    a = ap.parse_args()
    if a.cmd == "register":
        return register(a.mac, a.playlist_ids, a.status, a.name)
    ensure_media()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("panel stub ready on http://127.0.0.1:%d" % srv.server_port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
