#!/usr/bin/env python3
"""Makes the tiny contents under www/content/ that the download runs fetch: a DASH one (castle.mpd with its media
file and a Widevine pssh, its thumbnail) and a WSDCF package (movie.wsdcf: the DCF header the app reads, then bytes)."""
import base64
import os
import struct
import uuid
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www', 'content')
WIDEVINE = uuid.UUID('edef8ba9-79d6-4ace-a3c8-27dcd51d21ed').bytes


def png(path):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\x00' + b'\x80\x80\x80' * 4 for _ in range(4))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 4, 4, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def varint(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(out)


def mpd(duration, namespaces='', protection=''):
    """A one-representation DASH manifest of video/v1.mp4; protection, if given, heads its AdaptationSet."""
    return '''<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011"%s type="static" mediaPresentationDuration="%s" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
  <Period>
    <AdaptationSet mimeType="video/mp4" contentType="video">
%s      <Representation id="v1" bandwidth="100000" codecs="avc1.42c00d" width="64" height="36">
        <BaseURL>video/v1.mp4</BaseURL>
        <SegmentBase indexRange="0-0"/>
      </Representation>
    </AdaptationSet>
  </Period>
</MPD>
''' % (namespaces, duration, protection)


os.makedirs(OUT, exist_ok=True)
data = b'\x08\x12\x10' + uuid.UUID('0123456789abcdef0123456789abcdef').bytes
pssh = struct.pack('>I', 32 + len(data)) + b'pssh' + b'\x00\x00\x00\x00' + WIDEVINE + struct.pack('>I', len(data)) + data
with open(os.path.join(OUT, 'castle.mpd'), 'w') as f:
    f.write(mpd('PT2S', ' xmlns:cenc="urn:mpeg:cenc:2013"',
                '      <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed">'
                '<cenc:pssh>%s</cenc:pssh></ContentProtection>\n' % base64.b64encode(pssh).decode()))
os.makedirs(os.path.join(OUT, 'video'), exist_ok=True)
with open(os.path.join(OUT, 'video', 'v1.mp4'), 'wb') as f:
    f.write(bytes(range(256)) * 16)
png(os.path.join(OUT, 'thumb.png'))
headers = ('Package-URN: urn:uuid:5c7d0e6a-0b1c-4d2e-9f30-1a2b3c4d5e6f\r\nContent-Name: Tiny movie\r\n'
           'Icon-URI: http://127.0.0.1:8080/content/thumb.png\r\n').encode()
body = bytes(range(256)) * 12
with open(os.path.join(OUT, 'movie.wsdcf'), 'wb') as f:
    ctype, curi = b'video/mp4', b'cid:movie'
    f.write(bytes([1, len(ctype), len(curi)]) + ctype + curi + varint(len(headers)) + varint(len(body))
            + headers + b'\x00' * 16 + body)

# Streaming: a clear DASH manifest over the same media file, a progressive file, and a default-URL document
# (the JSON a fancy castle link's default_urls names) that points at the progressive file.
with open(os.path.join(OUT, 'stream.mpd'), 'w') as f:
    f.write(mpd('PT60S'))
with open(os.path.join(OUT, 'clip.mp4'), 'wb') as f:
    f.write(bytes(range(256)) * 16)
with open(os.path.join(OUT, 'stream.json'), 'w') as f:
    f.write('{"media_url": "http://127.0.0.1:8080/content/clip.mp4", "metadata": {"title": "Tiny clip"}}\n')
