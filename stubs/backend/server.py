#!/usr/bin/env python3
"""Stand-in for the Garsavan backend, which can't be had here (see the README's "Stand-ins").

It serves what the SDK asks of it, from a data file of apps (apps.json beside it by default):
  POST /configs/v1/apps/{appId}?keys=adunits_applovin   the app's ad units for the requested ad
                                                        type, and whether this user is in holdout
  POST /configs/v1/apps/{appId}?keys=ads_configuration  the app's feature flags and ad formats
  POST /events/v1                                       tracked events: each one is printed
A request whose X-API-KEY is not its app's key is refused with 401.

Usage: python3 stubs/backend/server.py [--port 8080] [--apps FILE]   (--port 0 takes a free port)
"""
import argparse
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


PRINT_LOCK = threading.Lock()


def say(line):
    """Prints one whole line: requests are served on several threads."""
    with PRINT_LOCK:
        print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    apps = {}

    def do_POST(self):
        url = urlparse(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        body = json.loads(self.rfile.read(length) or b'{}')
        key = self.headers.get('X-API-KEY')
        parts = url.path.strip('/').split('/')
        if parts[:3] == ['configs', 'v1', 'apps'] and len(parts) == 4:
            self.config(parts[3], parse_qs(url.query).get('keys', [''])[0], key, body)
        elif url.path == '/events/v1':
            self.events(key, body.get('events', []))
        else:
            self.reply(404, {'error': 'no such endpoint'})

    def config(self, app_id, keys, key, body):
        app = self.apps.get(app_id)
        user = body.get('applicationId')
        status = 404 if app is None else 401 if key != app['apiKey'] else 200
        say(f'config {keys} for app {app_id}, user {user}: {status}')
        if status != 200:
            return self.reply(status, {'error': 'unknown app' if app is None else 'wrong X-API-KEY'})
        if keys == 'adunits_applovin':
            in_holdout = user in app.get('holdoutUsers', [])
            ad_type = body['ads']['applovin']['adType']
            ad_units = [] if in_holdout else app['adUnits'].get(ad_type, [])
            self.reply(200, {'adunits_applovin': {
                'adUnits': ad_units,
                'enableIabgppApplications': app.get('enableIabgppApplications', False),
                'inHoldout': in_holdout}})
        elif keys == 'ads_configuration':
            self.reply(200, {'adsConfiguration': app.get('adsConfiguration', {})})
        else:
            self.reply(400, {'error': f'unknown keys {keys}'})

    def events(self, key, events):
        accepted = all(self.apps.get(e.get('appId'), {}).get('apiKey') == key for e in events)
        for event in events:
            say(('event: ' if accepted else 'refused event (wrong X-API-KEY): ') + json.dumps(event))
        self.reply(200 if accepted else 401, {'accepted': accepted})

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description='Garsavan backend stand-in')
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--apps', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'apps.json'))
    args = parser.parse_args()
    with open(args.apps) as f:
        Handler.apps = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    say(f'Garsavan backend stand-in listening on http://127.0.0.1:{server.server_port}')
    server.serve_forever()


if __name__ == '__main__':
    main()
