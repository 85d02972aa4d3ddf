#!/usr/bin/env python3
# Stand-in for the admin API (the licence server behind WindowsLcAdminApiClient):
# POST /api/public/device-status and POST /api/public/device-lists with JSON {"device_id", "key"}.
# It never activates a device: a malformed device_id or key gets HTTP 400, every other request
# gets the not-activated answer ("status": "waiting", plus "lists": [] for device-lists).
# Point the program at it with TORMEZO_ADMIN_API_URL=http://127.0.0.1:8081
# Usage: python3 stubs/admin_api_stub.py [port]   (default 8081, binds 127.0.0.1)
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATUS_PATH = "/api/public/device-status"
LISTS_PATH = "/api/public/device-lists"


def is_valid_device_id(device_id):
    # Same rule as WindowsDeviceIdentifierGenerator.isValidDeviceId: six two-digit hex groups.
    return isinstance(device_id, str) and re.fullmatch(r"[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}", device_id) is not None


def is_valid_key(key):
    # Same rule as WindowsDeviceIdentifierGenerator.isValidKey: exactly six digits.
    return isinstance(key, str) and re.fullmatch(r"[0-9]{6}", key) is not None


class AdminHandler(BaseHTTPRequestHandler):
    def send_json(self, code, value):
        body = json.dumps(value).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        if path not in (STATUS_PATH, LISTS_PATH):
            self.send_json(404, {"error": "not found"})
            return
        length = int(self.headers.get("Content-Length") or 0)
        try:
            request = json.loads(self.rfile.read(length).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            request = None
        if not isinstance(request, dict) or not is_valid_device_id(request.get("device_id")) \
                or not is_valid_key(request.get("key")):
            self.send_json(400, {"status": "error", "message": "device_id ou key inválidos"})
            return
        answer = {"status": "waiting", "message": "Aguardando ativação"}
        if path == LISTS_PATH:
            answer["lists"] = []
        self.send_json(200, answer)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    server = ThreadingHTTPServer(("127.0.0.1", port), AdminHandler)
    print(f"admin API stand-in on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
