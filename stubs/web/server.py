#!/usr/bin/env python3
"""Stand-in for the app's web servers (its portal, help and policy pages, and the content hosts), run on
this machine only: serves the files under www/ with HEAD and ranged GET (Range: bytes=N-).
With a second port it also serves the same over TLS (certificate tls/cert.pem for 127.0.0.1); there it stands
in for the trustworthy host whose Date header the app's date check compares with the device clock.
The environment variable WEB_CLOCK_OFFSET (seconds) puts this server's clock off by that much.
The streaming contents under www/content/ (stream.mpd, clip.mp4) are served with the Content-Type that the player's
HEAD reads to guess the stream type.
It also stands in for the manifest-transforming API (GET /api/transform-manifest?s=<MPD URL>, the app's
offline_manifest_transforming_api): it fetches the MPD, lists each file that the MPD names (BaseURL, SegmentURL
media, Initialization sourceURL, SegmentTemplate initialization) as a relocation {src: absolute URL, dest: a path
under media/} and returns the MPD rewritten to those paths as content.body; and for a Widevine licence server
(POST /license/widevine), which refuses every request (403).
And it stands in for the heartbeat server (POST /heartbeat/, the heartbeat_url of a link): a JSON report sent with
the Basic auth account of the app's heartbeat settings (user:password) is answered 200 and appended as one line to
the file named by WEB_HEARTBEAT_FILE (default target/heartbeats.jsonl, emptied when the server starts); a report
with other or no credentials is refused (401) and not kept.
Over TLS it also stands in for the watermark timetable API (GET /player/license_api_getWatermarkTimeTable.php?media=
<Base64 of {"media_url", "license_url"}>, on https://license.example, which the run resolves to this machine): the
timetable it returns is computed from the media it is given (see watermark_timetable); a media parameter that does
not decode to such JSON gets 400. WEB_WATERMARK_STATUS=CODE makes it answer every timetable request with that error
status instead (a failed fetch).
It stands in for the Widevine provisioning server too (POST /provisioning/widevine?...&signedRequest=<web-safe Base64>,
the default URL of the DRM stand-in's provision request): it answers from the request it gets, with the JSON
{"signedResponse": web-safe Base64 of the SHA-256 of the decoded signedRequest}; a missing or undecodable
signedRequest gets 400."""
import base64
import hashlib
import http.server
import json
import os
import posixpath
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET
import ssl
import sys
import threading
import time

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, 'www')
CLOCK_OFFSET = float(os.environ.get('WEB_CLOCK_OFFSET', '0'))
HEARTBEAT_FILE = os.environ.get('WEB_HEARTBEAT_FILE', os.path.join(HERE, '..', '..', 'target', 'heartbeats.jsonl'))
HEARTBEAT_AUTH = 'Basic ' + base64.b64encode(b'user:password').decode('ascii')
heartbeat_lock = threading.Lock()
WATERMARK_STATUS = int(os.environ.get('WEB_WATERMARK_STATUS', '0'))


class Handler(http.server.SimpleHTTPRequestHandler):
    # Streaming contents: the type the player's HEAD reads, whatever this machine's mime.types holds.
    extensions_map = dict(http.server.SimpleHTTPRequestHandler.extensions_map, **{'.mpd': 'application/dash+xml',
                                                                                  '.mp4': 'video/mp4'})

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

    def date_time_string(self, timestamp=None):
        return super().date_time_string((time.time() if timestamp is None else timestamp) + CLOCK_OFFSET)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == WATERMARK_PATH:
            return self.watermark(url)
        if url.path != '/api/transform-manifest':
            return super().do_GET()
        src = urllib.parse.parse_qs(url.query).get('s', [''])[0]
        try:
            with urllib.request.urlopen(src, timeout=10) as response:
                mpd = response.read().decode('utf-8')
            relocations, body = transform(src, mpd)
        except Exception as e:
            return self.send_error(400, 'cannot transform %s: %s' % (src, e))
        send_json(self, {'meta': {'status': 200}, 'request': {'src': src},
                         'relocations': relocations, 'content': {'body': body}})

    def watermark(self, url):
        if WATERMARK_STATUS:
            return self.send_error(WATERMARK_STATUS, 'timetable failed (WEB_WATERMARK_STATUS)')
        try:
            media = json.loads(base64.b64decode(urllib.parse.parse_qs(url.query)['media'][0], validate=True))
            timetable = watermark_timetable(media['media_url'], media.get('license_url', ''))
        except (KeyError, ValueError, TypeError) as e:
            return self.send_error(400, 'bad media parameter: %s' % e)
        send_json(self, timetable)

    def do_POST(self):
        if urllib.parse.urlsplit(self.path).path == '/heartbeat/':
            return heartbeat(self)
        if urllib.parse.urlsplit(self.path).path == '/provisioning/widevine':
            return provision(self)
        self.rfile.read(int(self.headers.get('Content-Length', 0)))
        self.send_error(403 if self.path.startswith('/license/') else 404)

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


def heartbeat(handler):
    """A heartbeat report: kept (one JSON line in HEARTBEAT_FILE) and answered 200 only with the right Basic auth."""
    body = handler.rfile.read(int(handler.headers.get('Content-Length', 0)))
    if handler.headers.get('Authorization') != HEARTBEAT_AUTH:
        return handler.send_error(401)
    try:
        report = json.loads(body.decode('utf-8'))
    except ValueError:
        return handler.send_error(400, 'not a JSON report')
    with heartbeat_lock, open(HEARTBEAT_FILE, 'a') as out:
        out.write(json.dumps(report) + '\n')
    handler.send_response(200)
    handler.send_header('Content-Length', '0')
    handler.end_headers()


def provision(handler):
    """A provision request (its signedRequest in the query): answered with the SHA-256 of that request."""
    handler.rfile.read(int(handler.headers.get('Content-Length', 0)))
    signed = urllib.parse.parse_qs(urllib.parse.urlsplit(handler.path).query).get('signedRequest', [''])[0]
    try:
        request = base64.urlsafe_b64decode(signed + '=' * (-len(signed) % 4))
    except ValueError:
        request = b''
    if not request:
        return handler.send_error(400, 'no signedRequest')
    digest = base64.urlsafe_b64encode(hashlib.sha256(request).digest()).decode('ascii').rstrip('=')
    send_json(handler, {'signedResponse': digest})


def send_json(handler, value):
    """Answers 200 with the value as JSON."""
    reply = json.dumps(value).encode('utf-8')
    handler.send_response(200)
    handler.send_header('Content-Type', 'application/json')
    handler.send_header('Content-Length', str(len(reply)))
    handler.end_headers()
    handler.wfile.write(reply)


WATERMARK_PATH = '/player/license_api_getWatermarkTimeTable.php'


def watermark_timetable(media_url, license_url):
    """The watermark for one media: its text is the media's file name and an 8-digit mark of media and licence URLs;
    it moves every 10 s over the first minute, to a place and colour that the mark decides."""
    mark = hashlib.sha256((media_url + '#' + license_url).encode('utf-8')).digest()
    name = posixpath.basename(urllib.parse.urlsplit(media_url).path) or media_url
    items = []
    for i in range(6):
        b = mark[i * 4:i * 4 + 4]
        items.append({'range': {'start': i * 10, 'end': i * 10 + 10},
                      'style': {'position': {'x': b[0] % 80, 'y': b[1] % 90},
                                'color': {'a': (50 + b[2] % 50) / 100.0, 'r': 255, 'g': 255, 'b': b[3]}}})
    return {'default': {'range': {'start': 0, 'end': 10}, 'text': '%s %s' % (name, mark.hex()[:8]),
                        'style': {'size': 4, 'position': {'x': 0, 'y': 0}, 'color': {'a': 1, 'r': 255, 'g': 255, 'b': 255}}},
            'items': items}


def transform(src, mpd):
    """The files the MPD names, each with the path under media/ it is saved to, and the MPD pointing at those paths."""
    ns = {'d': 'urn:mpeg:dash:schema:mpd:2011'}
    ET.register_namespace('', ns['d'])
    ET.register_namespace('cenc', 'urn:mpeg:cenc:2013')
    root = ET.fromstring(mpd)
    relocations = []

    def relocate(base, ref):
        absolute = urllib.parse.urljoin(base, ref)
        dest = posixpath.normpath(urllib.parse.unquote(urllib.parse.urlsplit(absolute).path)).lstrip('/')
        dest = dest.replace('/', '_') if dest.startswith('..') else posixpath.basename(dest)
        if not any(r['src'] == absolute for r in relocations):
            relocations.append({'src': absolute, 'dest': dest})
        return dest

    def walk(element, base):
        for child in element:
            if child.tag == '{%s}BaseURL' % ns['d'] and child.text:
                child.text = relocate(base, child.text.strip())
        for attr, owner in (('media', 'SegmentURL'), ('sourceURL', 'Initialization'),
                            ('initialization', 'SegmentTemplate')):
            if element.tag == '{%s}%s' % (ns['d'], owner) and element.get(attr):
                element.set(attr, relocate(base, element.get(attr)))
        for child in element:
            if child.tag != '{%s}BaseURL' % ns['d']:
                walk(child, base)

    walk(root, src)
    return relocations, ET.tostring(root, encoding='unicode', xml_declaration=True)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    os.makedirs(os.path.dirname(os.path.abspath(HEARTBEAT_FILE)), exist_ok=True)
    open(HEARTBEAT_FILE, 'w').close()
    for tls_port in sys.argv[2:]:
        tls = http.server.ThreadingHTTPServer(('127.0.0.1', int(tls_port)), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(HERE, 'tls', 'cert.pem'), os.path.join(HERE, 'tls', 'key.pem'))
        tls.socket = context.wrap_socket(tls.socket, server_side=True)
        threading.Thread(target=tls.serve_forever, daemon=True).start()
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
