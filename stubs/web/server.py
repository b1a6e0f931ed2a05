#!/usr/bin/env python3
"""Stand-in for the app's web servers (its portal, help and policy pages, and the content hosts), run on
this machine only: serves the files under www/ with HEAD and ranged GET (Range: bytes=N-).
With a second port it also serves the same over TLS (certificate tls/cert.pem for 127.0.0.1); there it stands
in for the trustworthy host whose Date header the app's date check compares with the device clock.
The environment variable WEB_CLOCK_OFFSET (seconds) puts this server's clock off by that much."""
import http.server
import os
import ssl
import sys
import threading
import time

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, 'www')
CLOCK_OFFSET = float(os.environ.get('WEB_CLOCK_OFFSET', '0'))


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

    def date_time_string(self, timestamp=None):
        return super().date_time_string((time.time() if timestamp is None else timestamp) + CLOCK_OFFSET)

    def send_head(self):
        path = self.translate_path(self.path)
        rng = self.headers.get('Range', '')
        if not rng.startswith('bytes=') or not os.path.isfile(path):
            return super().send_head()
        start = int(rng[len('bytes='):].split('-')[0] or 0)
        f = open(path, 'rb')
        size = os.fstat(f.fileno()).st_size
        f.seek(start)
        self.send_response(206)
        self.send_header('Content-Type', self.guess_type(path))
        self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, size - 1, size))
        self.send_header('Content-Length', str(size - start))
        self.end_headers()
        return f


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    if len(sys.argv) > 2:
        tls = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2])), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(HERE, 'tls', 'cert.pem'), os.path.join(HERE, 'tls', 'key.pem'))
        tls.socket = context.wrap_socket(tls.socket, server_side=True)
        threading.Thread(target=tls.serve_forever, daemon=True).start()
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
