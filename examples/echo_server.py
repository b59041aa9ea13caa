"""A small HTTP server on 127.0.0.1:8765 for the example calls: it answers every request with what it got."""
import json
from http.server import BaseHTTPRequestHandler, HTTPServer


class Echo(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.dumps({"method": self.command, "path": self.path,
                           "contentType": self.headers.get("Content-Type"),
                           "body": self.rfile.read(length).decode("utf-8")}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = answer


HTTPServer(("127.0.0.1", 8765), Echo).serve_forever()
