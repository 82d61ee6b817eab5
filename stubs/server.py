#!/usr/bin/env python3
"""Stand-in for the two servers PoemTime talks to, on 127.0.0.1 port 80 (stubs/hosts points
downloads.example and ads-backend.example here for the app's JVM):

- the download server: GET /data/poemtime.db serves the complete database, built at start from
  stubs/poemtime.sql and padded to the length PoetsList accepts;
- the ad backend (a plain stand-in): POST /get_token/, /request_ads/ and /report/, answered in
  the XML that com.jaldatia.adad.AdsManager reads; the ads are the list in stubs/ads.xml.

Python 3, standard library only. Run as root (port 80): python3 stubs/server.py
"""
import os
import sqlite3
import tempfile
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
COMPLETE_LENGTH = 96995328


def build_database(folder):
    path = os.path.join(folder, 'poemtime.db')
    db = sqlite3.connect(path)
    with open(os.path.join(HERE, 'poemtime.sql'), encoding='utf-8') as sql:
        db.executescript(sql.read())
    db.commit()
    db.close()
    with open(path, 'r+b') as f:
        f.truncate(COMPLETE_LENGTH)
    return path


def log(*words):
    print(*words, flush=True)


class Handler(BaseHTTPRequestHandler):
    database = None

    def answer(self, code, body, kind='text/xml; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path != '/data/poemtime.db':
            return self.answer(404, b'not found', 'text/plain')
        self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(os.path.getsize(self.database)))
        self.end_headers()
        with open(self.database, 'rb') as f:
            while chunk := f.read(1 << 20):
                self.wfile.write(chunk)
        log('download: poemtime.db sent')

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8'),
                                             keep_blank_values=True).items()}
        handlers = {'/get_token/': self.get_token, '/request_ads/': self.request_ads,
                    '/report/': self.report}
        if self.path not in handlers:
            return self.answer(404, b'not found', 'text/plain')
        self.answer(200, handlers[self.path](form).encode('utf-8'))

    def get_token(self, form):
        app_token = form.get('token', '')
        token = uuid.uuid4().hex if app_token else 'error'
        log(f'get_token: app token {app_token!r} from {form.get("pkgname")}: {token}')
        return f'<response><token>{token}</token></response>'

    def request_ads(self, form):
        with open(os.path.join(HERE, 'ads.xml'), encoding='utf-8') as ads:
            body = ads.read()
        log(f'request_ads: token {form.get("token")}: {body.count("<ad>")} ads')
        return body

    def report(self, form):
        impressions = [(form.get(f'imp{i}adid'), form.get(f'imp{i}length'))
                       for i in range(int(form.get('impressions', 0)))]
        clicks = [form.get(f'click{i}adid') for i in range(int(form.get('clicks', 0)))]
        log(f'report: token {form.get("token")}: {len(impressions)} impressions'
            f' (ad id, ms) {impressions}, {len(clicks)} clicks (ad id) {clicks}')
        return '<response><result>OK</result></response>'

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    with tempfile.TemporaryDirectory(prefix='poemtime-') as folder:
        Handler.database = build_database(folder)
        server = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
        log('serving downloads.example and ads-backend.example on 127.0.0.1:80')
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass
