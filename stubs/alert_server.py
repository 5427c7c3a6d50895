"""Stand-in for the alert system server: serves each call of AlertSystemService from memory.
Usage: python3 stubs/alert_server.py [port, default 8080]"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlsplit

SPOTS = {1: (1001, "Ocean Beach"), 2: (1002, "Crissy Field"), 3: (1003, "Waddell Creek")}  # id: calvaRixId, name
users = {}  # user token: ({fcmToken: device}, {alertType: {"enabled": ..., "spots": {id: enabled}}})


class Handler(BaseHTTPRequestHandler):
    def call(self):
        url, token = urlsplit(self.path), self.headers["User-Token"]
        q = dict(parse_qsl(url.query), **json.loads(self.rfile.read(int(self.headers["Content-Length"] or 0)) or "{}"))
        devices, types = users.setdefault(token, ({}, {t: {"enabled": False, "spots": {}} for t in ("gov_alerts", "wind_alerts")}))
        call, answer = f"{self.command} {url.path}", {}
        try:
            device = q["fcmToken"]
            if call in ("POST /hello", "POST /signIn"):
                devices.setdefault(device, {}).update(q)
            elif call == "POST /signOut":
                devices.pop(device, None)
            elif call == "POST /alertSettings":
                types[q["alertType"]]["enabled"] = q["enabled"]
            elif call == "POST /alertSettings/currentLocation":
                devices.setdefault(device, {})[q["alertType"]] = q
            elif call.startswith(("PUT /alertSettings/spots/", "DELETE /alertSettings/spots/")):
                spots, spot = types[q["alertType"]]["spots"], int(url.path.split("/")[-1])
                spots.pop(spot, None) if self.command == "DELETE" else spots.update({spot: q["enabled"]})
            elif call == "GET /alertSettings":
                answer = {"userAlertSettings": [{"alertType": t, "enabled": s["enabled"], "currentLocation":
                    devices.get(device, {}).get(t), "spots": [dict(zip(("spotId", "calvaRixId", "name", "enabled"),
                    (i, *SPOTS.get(i, (0, None)), on))) for i, on in s["spots"].items()]} for t, s in types.items()]}
            else:
                return self.send_error(404)
        except (KeyError, ValueError):
            return self.send_error(400)
        print(token, call, json.dumps(q), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())

    do_GET = do_POST = do_PUT = do_DELETE = call

    def log_message(self, *args):
        pass


HTTPServer(("localhost", int(sys.argv[1]) if sys.argv[1:] else 8080), Handler).serve_forever()
