#!/usr/bin/env python3
"""Stand-in for the operator's player API server (the real one can't be had here).

A small in-memory server, standard library only, that answers what the player's ApiClient calls
(pairing, manifest with ETag/304, media downloads, heartbeat, restart ack, playback and zone events,
screenshot upload, the notification stream) and gives the operator's side as plain endpoints:

  POST /operator/claim?code=123456[&name=Lobby]   claim a pairing code, optionally naming the screen
  POST /operator/manifest[?durationSec=N]
        body: a manifest JSON as ManifestDto declares it; an item with "file" (a name in --media)
        gets its url, sha256, mediaId, type and durationSec filled in. With no body, the playlist
        is every file of the --media folder.
  POST /operator/rename?name=NAME                 rename the screen(s)
  POST /operator/screenshot                       ask for a screenshot (saved under --screenshots)
  POST /operator/restart                          ask for a remote restart
  POST /operator/revoke                           revoke every device token
  GET  /operator/state                            what the players reported

Usage: python3 stubs/api_server.py [--port 8080] [--media DIR] [--screenshots DIR]
"""
import argparse
import hashlib
import json
import os
import queue
import secrets
import threading
import time
import urllib.parse
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TYPES = {".jpg": "image", ".jpeg": "image", ".png": "image", ".webp": "image", ".gif": "image",
         ".mp4": "video", ".webm": "video", ".mkv": "video", ".mov": "video", ".mp3": "video"}

lock = threading.Lock()
pairings = {}   # pairingId -> {code, expiresAt, device, status, token}
devices = {}    # token -> {screenName, device, screenshotRequested, restartRequested, streams}
reports = {"heartbeats": [], "playbackEvents": [], "events": [], "screenshots": [], "restartAcks": 0}
current = {"body": json.dumps({"version": "0", "items": []}).encode(), "etag": None}
args = None


def set_manifest(manifest):
    body = json.dumps(manifest).encode()
    current["body"] = body
    current["etag"] = '"%s"' % hashlib.sha256(body).hexdigest()[:16]


def fill_item(item):
    """Points an item with "file" at the media folder, with the sha256 of the file's bytes."""
    name = item.pop("file", None)
    if name is None:
        return item
    with open(os.path.join(args.media, name), "rb") as f:
        digest = hashlib.sha256(f.read()).hexdigest()
    item.setdefault("mediaId", name)
    item.setdefault("type", TYPES.get(os.path.splitext(name)[1].lower(), "image"))
    item.setdefault("durationSec", 10)
    item["url"] = "/api/device/media/" + urllib.parse.quote(name)
    item["sha256"] = digest
    return item


def fill_items(block):
    if not block:
        return
    for key in ("items", "defaultItems"):
        block[key] = [fill_item(i) for i in block.get(key, [])]
    for entry in block.get("entries", []):
        fill_items(entry)
    fill_items(block.get("schedule"))


def nudge():
    """Sends `event: sync` on every open notification stream."""
    for device in devices.values():
        for stream in device["streams"]:
            stream.put("sync")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("%s %s" % (self.address_string(), fmt % a), flush=True)

    def reply(self, code, body=None, headers=()):
        data = b"" if body is None else (body if isinstance(body, bytes) else json.dumps(body).encode())
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        if body is not None and not any(k == "Content-Type" for k, _ in headers):
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def device(self):
        auth = self.headers.get("Authorization", "")
        token = auth[len("Device "):] if auth.startswith("Device ") else None
        return token, devices.get(token)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        path, query = url.path, urllib.parse.parse_qs(url.query)
        if path == "/operator/state":
            with lock:
                state = dict(reports, devices=[{k: v for k, v in d.items() if k != "streams"}
                                               for d in devices.values()],
                             pairings=list(pairings.values()), manifest=json.loads(current["body"]))
            return self.reply(200, state)
        if path.startswith("/api/device/pairings/"):
            with lock:
                p = pairings.get(path.rsplit("/", 1)[1])
            if p is None:
                return self.reply(404, {"error": "unknown pairing"})
            if p["status"] == "claimed":
                return self.reply(200, {"status": "claimed", "deviceToken": p["token"]})
            return self.reply(200, {"status": "pending"})
        token, device = self.device()
        if device is None:
            return self.reply(401, {"error": "unknown device token"})
        if path == "/api/device/manifest":
            with lock:
                body, etag = current["body"], current["etag"]
            if etag is not None and self.headers.get("If-None-Match") == etag:
                return self.reply(304, headers=[("ETag", etag)])
            return self.reply(200, body, [("ETag", etag)] if etag else [])
        if path.startswith("/api/device/media/"):
            name = os.path.basename(urllib.parse.unquote(path[len("/api/device/media/"):]))
            try:
                with open(os.path.join(args.media, name), "rb") as f:
                    data = f.read()
            except OSError:
                return self.reply(404, {"error": "no such media"})
            return self.reply(200, data, [("Content-Type", "application/octet-stream")])
        if path == "/api/device/notifications":
            return self.stream(device)
        return self.reply(404, {"error": "not found"})

    def stream(self, device):
        """Keeps the SSE stream open, sending `event: sync` on each operator change."""
        events = queue.Queue()
        with lock:
            device["streams"].append(events)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            while True:
                try:
                    chunk = "event: %s\ndata: {}\n\n" % events.get(timeout=20)
                except queue.Empty:
                    chunk = ": keep-alive\n\n"
                self.wfile.write(chunk.encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with lock:
                device["streams"].remove(events)
            self.close_connection = True

    def do_POST(self):
        url = urllib.parse.urlparse(self.path)
        path, query = url.path, {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        body = self.body()
        if path.startswith("/operator/"):
            return self.operator(path[len("/operator/"):], query, body)
        if path == "/api/device/pairings":
            info = json.loads(body or b"{}")
            with lock:
                pairing_id = secrets.token_hex(8)
                codes = {p["code"] for p in pairings.values()}
                code = "%06d" % secrets.randbelow(10 ** 6)
                while code in codes:
                    code = "%06d" % secrets.randbelow(10 ** 6)
                expires = (datetime.now(timezone.utc) + timedelta(minutes=15)).strftime("%Y-%m-%dT%H:%M:%SZ")
                pairings[pairing_id] = {"pairingId": pairing_id, "code": code, "expiresAt": expires,
                                        "device": info, "status": "pending", "token": None}
            return self.reply(200, {"pairingId": pairing_id, "code": code, "expiresAt": expires})
        token, device = self.device()
        if device is None:
            return self.reply(401, {"error": "unknown device token"})
        with lock:
            if path == "/api/device/heartbeat":
                beat = json.loads(body)
                reports["heartbeats"].append(dict(beat, token=token, at=time.time()))
                device["lastHeartbeat"] = beat
                return self.reply(200, {"screenshotRequested": device["screenshotRequested"],
                                        "screenName": device["screenName"],
                                        "restartRequested": device["restartRequested"]})
            if path == "/api/device/restart-ack":
                device["restartRequested"] = False
                reports["restartAcks"] += 1
                return self.reply(204)
            if path == "/api/device/playback-events":
                reports["playbackEvents"].extend(json.loads(body))
                return self.reply(204)
            if path == "/api/device/events":
                reports["events"].extend(json.loads(body))
                return self.reply(202)
            if path == "/api/device/screenshot":
                jpeg = multipart_file(self.headers.get("Content-Type", ""), body)
                if jpeg is None:
                    return self.reply(400, {"error": "no part named file"})
                os.makedirs(args.screenshots, exist_ok=True)
                name = os.path.join(args.screenshots, "screenshot-%d.jpg" % (len(reports["screenshots"]) + 1))
                with open(name, "wb") as f:
                    f.write(jpeg)
                reports["screenshots"].append(name)
                device["screenshotRequested"] = False
                return self.reply(200, {"saved": name})
        return self.reply(404, {"error": "not found"})

    def operator(self, command, query, body):
        with lock:
            if command == "claim":
                match = [p for p in pairings.values() if p["code"] == query.get("code") and p["status"] == "pending"]
                if not match:
                    return self.reply(404, {"error": "no pending pairing with that code"})
                p = match[0]
                p["status"], p["token"] = "claimed", secrets.token_urlsafe(24)
                devices[p["token"]] = {"screenName": query.get("name"), "device": p["device"],
                                       "screenshotRequested": False, "restartRequested": False,
                                       "lastHeartbeat": None, "streams": []}
                return self.reply(200, {"deviceToken": p["token"]})
            if command == "manifest":
                if body:
                    manifest = json.loads(body)
                else:
                    manifest = {"items": [{"file": n, "durationSec": int(query.get("durationSec", 10))}
                                          for n in sorted(os.listdir(args.media))]}
                manifest.setdefault("version", str(int(time.time() * 1000)))
                manifest.setdefault("items", [])
                fill_items(manifest)
                for zone in manifest.get("zones") or []:
                    fill_items(zone)
                set_manifest(manifest)
            elif command == "rename":
                for device in devices.values():
                    device["screenName"] = query.get("name")
            elif command == "screenshot":
                for device in devices.values():
                    device["screenshotRequested"] = True
            elif command == "restart":
                for device in devices.values():
                    device["restartRequested"] = True
            elif command == "revoke":
                devices.clear()
                return self.reply(200, {"revoked": True})
            else:
                return self.reply(404, {"error": "unknown operator command"})
            nudge()
            return self.reply(200, {"ok": True, "etag": current["etag"]})


def multipart_file(content_type, body):
    """The bytes of the multipart/form-data part named "file"."""
    boundary = content_type.partition("boundary=")[2].strip('"')
    if not boundary:
        return None
    for part in body.split(b"--" + boundary.encode()):
        head, _, data = part.partition(b"\r\n\r\n")
        if b'name="file"' in head:
            return data[:-2] if data.endswith(b"\r\n") else data
    return None


def main():
    global args
    parser = argparse.ArgumentParser(description="Stand-in player API server")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--media", default="media")
    parser.add_argument("--screenshots", default="screenshots")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("stand-in API server on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
