#!/usr/bin/env python3
"""Stand-in for the banner directory and the passphrase/plan site, which can't be reached here.

Serves on 127.0.0.1 from the JSON files in stubs/data:
  GET  /banners?mission=<id>                     banners holding that mission (without missions)
  GET  /banners/<id>                             one banner with its missions and steps
  GET  /_garvelia/passphrases/v1/banners/<pp>    a banner's passphrase answers
  GET  /_garvelia/passphrases/v1/plans/<id>      a plan
  POST /_garvelia/passphrases/v1/plans/<id>      {"ops":[{"op":"done","missionId":..,"done":..}]}
Unknown ids answer 404. Plan changes live in memory for the server's lifetime.
Usage: python3 stubs/server.py [port]   (default 8765; port 0 picks a free one and prints it)
"""
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


BANNERS = {b["id"]: b for b in load("banners.json")}
PASSPHRASES = load("passphrases.json")
PLANS = {p["id"]: p for p in load("plans.json")}
PREFIX = "/_garvelia/passphrases/v1/"


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, value):
        body = json.dumps(value).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self):
        self.send_json(404, {"error": "not found"})

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        parts = [urllib.parse.unquote(p) for p in url.path.split("/") if p]
        if parts == ["banners"]:
            mission = urllib.parse.parse_qs(url.query).get("mission", [None])[0]
            found = [{k: v for k, v in b.items() if k != "missions"} for b in BANNERS.values()
                     if any(m["id"] == mission for m in b["missions"].values())]
            return self.send_json(200, found)
        if len(parts) == 2 and parts[0] == "banners" and parts[1] in BANNERS:
            return self.send_json(200, BANNERS[parts[1]])
        if url.path.startswith(PREFIX) and len(parts) == 5:
            kind, key = parts[3], parts[4]
            if kind == "banners" and key in PASSPHRASES:
                return self.send_json(200, PASSPHRASES[key])
            if kind == "plans" and key in PLANS:
                return self.send_json(200, PLANS[key])
        self.not_found()

    def do_POST(self):
        parts = [urllib.parse.unquote(p) for p in urllib.parse.urlsplit(self.path).path.split("/") if p]
        if not (self.path.startswith(PREFIX + "plans/") and len(parts) == 5 and parts[4] in PLANS):
            return self.not_found()
        length = int(self.headers.get("Content-Length", "0"))
        try:
            ops = json.loads(self.rfile.read(length) or b"{}").get("ops", [])
        except ValueError:
            return self.send_json(400, {"error": "bad json"})
        plan = PLANS[parts[4]]
        for op in ops:
            if op.get("op") == "done":
                for item in plan["items"]:
                    if item["missionId"] == op.get("missionId"):
                        item["done"] = bool(op.get("done"))
        self.send_json(200, plan)

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
