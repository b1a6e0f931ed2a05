#!/usr/bin/env python3
"""Stand-in for the app's web servers (its portal, help and policy pages, and the content hosts), run on
this machine only: serves the files under www/ with HEAD and ranged GET (Range: bytes=N-)."""
import http.server
import os
import sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www')


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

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
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
