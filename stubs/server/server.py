#!/usr/bin/env python3
"""Stand-in for the app's backend API (the real server is not available here).

Answers get_item_arashi.php, get_hotword.php and item.php from data.json, and serves the
pictures under img/. The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1,
http.proxyPort=PORT), so each request line carries the absolute URL the app asked for.

Usage: python3 stubs/server/server.py [PORT]   (default 8765)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 10

with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
clicks = {}


def matches_members(item, names, tags):
    # An item belongs to the switched-on members when one of their names or tag ids is in its
    # title or among its "|"-separated tags.
    fields = item['tag'].split('|')
    return any(n and (n in item['title'] or n in fields) for n in names) or \
        any(t and t in fields for t in tags)


def find_items(q):
    tab = q.get('tab', '')
    search = q.get('search', '')
    if tab == 'search':
        found = [i for i in DATA['items'] if search and search in i['title']]
    else:
        found = [i for i in DATA['items'] if i['tab'] == tab and
                 matches_members(i, search.split('|'), q.get('tag', '').split('|'))]
        if 'region' in q:
            found = [i for i in found if str(i.get('region')) == q['region']]
    found.sort(key=lambda i: i['created_at'], reverse=True)
    if q.get('sortby') == 'popular':
        found.sort(key=lambda i: clicks.get(i['id'], 0), reverse=True)
    return found


def items_page(q):
    found = find_items(q)
    page = int(q.get('index', '0') or 0)
    chunk = found[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]
    if not chunk:
        return {'ret': 'no_item', 'last_items': True, 'items': []}
    items = [{k: v for k, v in i.items() if k != 'region'} for i in chunk]
    return {'ret': 'ok', 'last_items': (page + 1) * PAGE_SIZE >= len(found), 'items': items}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        name = url.path.rsplit('/', 1)[-1]
        if name == 'get_item_arashi.php':
            self.send_json(items_page(q))
        elif name == 'get_hotword.php':
            self.send_json({'ret': 1, 'hotwords': DATA['hotwords']})
        elif name == 'item.php':
            clicks[q.get('item', '')] = clicks.get(q.get('item', ''), 0) + 1
            self.send_json({'ret': 1, 'item': q.get('item', ''), 'clicks': clicks[q.get('item', '')]})
        elif url.path.startswith('/img/') and os.path.isfile(os.path.join(HERE, 'img', name)):
            with open(os.path.join(HERE, 'img', name), 'rb') as f:
                self.send_body(f.read(), 'image/png')
        else:
            self.send_error(404)

    def send_json(self, obj):
        self.send_body(json.dumps(obj, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('stub server: ' + (fmt % args) + '\n')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
