#!/usr/bin/env python3
"""Stand-in for the site's WordPress plugin API (/wp-json/bp4a-api/v2/), for runs and tests here.

The real site can't be had here, so this small server answers every endpoint the app reads
(shared/api.md) plus search/{query}/{page}, computing each answer from its data file (data.json
beside it by default). Image paths in the data ("/images/p1.png") are answered as absolute URLs on
this server, which also serves GET /images/<name>.png as a small solid-colour PNG.

    python3 stubs/api/server.py [--port N] [--data FILE]

Port 0 (the default) picks a free port. On start it prints one line "PORT <n>" to stdout, then
serves on 127.0.0.1 until killed. API requests need the app's header
"Authorization: Basic <base64 of API_USER:API_SECRET>"; the query string (?t=...) is ignored.

data.json: page_size; menu_mode; categories (term_id, name, featured); taxonomy_terms and tags
(term_id, name); authors (ID, name, description, register_since ms, avatar path or null);
custom_menu (type and term_id; a custom entry also has name and url); slider (post ids); posts (id,
title, category, author, tags, taxonomy, time ms, description, content HTML, image, image_big,
password or null, comments); pages (as posts, without category, tags, taxonomy, password, comments).
"""
import argparse
import base64
import hashlib
import json
import math
import os
import re
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_plus

PREFIX = "/wp-json/bp4a-api/v2/"
AUTH = "Basic " + base64.b64encode(b"API_USER:API_SECRET").decode()
COLOURS = [(0x37, 0x47, 0x4f), (0x6a, 0x1b, 0x9a), (0x00, 0x69, 0x5c), (0xad, 0x14, 0x57),
           (0x28, 0x35, 0x93), (0xbf, 0x36, 0x0c), (0x2e, 0x7d, 0x32), (0x45, 0x5a, 0x64)]


class NotFound(Exception):
    def __init__(self, code, message):
        Exception.__init__(self, message)
        self.code, self.message = code, message


def md5_hex(text):
    # As new BigInteger(1, md5).toString(16) gives it: leading zeros dropped.
    return format(int(hashlib.md5(text.encode()).hexdigest(), 16), "x")


def png(rgb, width=64, height=64):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


class Site:
    def __init__(self, data, base):
        self.d, self.base = data, base
        self.categories = {c["term_id"]: c for c in data["categories"]}
        self.terms = {t["term_id"]: t for t in data["taxonomy_terms"]}
        self.tags = {t["term_id"]: t for t in data["tags"]}
        self.authors = {a["ID"]: a for a in data["authors"]}
        self.posts = {p["id"]: p for p in data["posts"]}
        self.pages = {p["id"]: p for p in data["pages"]}
        self.newest = sorted(data["posts"], key=lambda p: (p["time"], p["id"]), reverse=True)

    def url(self, path):
        return None if path is None else self.base + path

    def html(self, text):
        return re.sub(r'(href|src)="/(?!/)', r'\1="' + self.base + "/", text)

    def row(self, p, *keys):
        author = self.authors[p["author"]]
        protected = p.get("password") is not None
        values = {
            "id": p["id"], "name": p["title"],
            "category": self.categories[p["category"]]["name"] if "category" in p else "",
            "image_big": self.url(p["image_big"]), "image": self.url(p["image"]),
            "thumbnail": self.url(p["image"]), "profilePic": self.url(author["avatar"]) or "",
            "timeStamp": str(p["time"]), "author": author["name"], "description": p["description"],
            "url": self.base + ("/?p=%d" if p["id"] in self.posts else "/?page_id=%d") % p["id"],
            "is_protected": protected, "post_password": md5_hex(p["password"]) if protected else "",
        }
        return {k: values[k] for k in keys}

    def categories_answer(self):
        return {
            "categories": [{"term_id": c["term_id"], "name": c["name"]} for c in self.d["categories"]],
            "featured_categories": [{"term_id": c["term_id"], "name": c["name"]}
                                    for c in self.d["categories"] if c["featured"]],
            "custom_menu": [self.menu_entry(e) for e in self.d["custom_menu"]],
            "menu_mode": self.d["menu_mode"],
        }

    def menu_entry(self, e):
        kind, tid = e["type"], e["term_id"]
        target = {"category": (self.categories, "/?cat=%d"), "taxonomy": (self.terms, "/?term_id=%d"),
                  "post_tag": (self.tags, "/?tag_id=%d"), "page": (self.pages, "/?page_id=%d")}.get(kind)
        if target is None:
            return {"term_id": tid, "name": e["name"], "type": kind, "url": e["url"]}
        obj = target[0][tid]
        return {"term_id": tid, "name": e.get("name", obj.get("name", obj.get("title"))), "type": kind,
                "url": self.base + target[1] % tid}

    def featured(self):
        slider = [self.posts[i] for i in self.d["slider"]]
        keys = ("id", "name", "image_big", "is_protected", "post_password")
        return {
            "total_items": len(slider),
            "feed": [self.row(p, "id", "name", "category", "image_big", "timeStamp", "author", "url",
                              "is_protected", "post_password") for p in slider] or None,
            "featured_categories": [
                {"name": c["name"], "term_id": c["term_id"],
                 "feed": [self.row(p, *keys) for p in self.newest
                          if p["category"] == c["term_id"]][:self.d["page_size"]] or None}
                for c in self.d["categories"] if c["featured"]],
        }

    def listing(self, posts, page):
        size = self.d["page_size"]
        total = math.ceil(len(posts) / size)
        part = posts[(page - 1) * size:page * size]
        return {"total_pages": total,
                "feed": [self.row(p, "id", "name", "category", "image_big", "image", "profilePic",
                                  "timeStamp", "description", "url", "is_protected", "post_password")
                         for p in part] or None}

    def filtered(self, kind, raw_id):
        table, ids, code = {
            "category": (self.categories, lambda p: [p["category"]], "rest_category_invalid"),
            "author": (self.authors, lambda p: [p["author"]], "rest_author_invalid"),
            "taxonomy": (self.terms, lambda p: [p["taxonomy"]], "rest_term_invalid"),
            "post_tag": (self.tags, lambda p: p["tags"], "rest_tag_invalid")}[kind]
        tid = int(raw_id)
        if tid not in table:
            label = {"taxonomy": "taxonomy term", "post_tag": "tag"}.get(kind, kind)
            raise NotFound(code, "No %s with id %d." % (label, tid))
        return [p for p in self.newest if tid in ids(p)]

    def search(self, query):
        words = unquote_plus(query).lower().split()
        def text(p):
            return (p["title"] + " " + re.sub(r"<[^>]*>", " ", p["content"])).lower()
        return [p for p in self.newest if words and all(w in text(p) for w in words)]

    def authors_answer(self):
        return {"feed": [{"ID": a["ID"], "author": a["name"],
                          "num_of_posts": sum(1 for p in self.d["posts"] if p["author"] == a["ID"]),
                          "description": a["description"], "register_since": str(a["register_since"]),
                          "avatar": self.url(a["avatar"])} for a in self.d["authors"]] or None}

    def post(self, raw_id):
        pid = int(raw_id)
        p = self.posts.get(pid) or self.pages.get(pid)
        if p is None:
            raise NotFound("rest_post_invalid_id", "Invalid post ID %d." % pid)
        answer = self.row(p, "id", "name", "category", "thumbnail", "image_big", "description", "url",
                          "timeStamp", "author", "is_protected", "post_password")
        answer["story_content"] = self.html(p["content"])
        answer["comments"] = [{"author": c["author"], "content": c["content"], "timeStamp": str(c["time"]),
                               "profilePic": self.url(c["avatar"])} for c in p.get("comments", [])]
        return answer

    def answer(self, path):
        parts = [s for s in path.split("/") if s]
        n = r"(\d+)"
        routes = [
            (r"categories", self.categories_answer),
            (r"featured", self.featured),
            (r"authors", self.authors_answer),
            (r"latest/" + n, lambda pg: self.listing(self.newest, int(pg))),
            (r"(category|author|taxonomy|post_tag)/" + n + "/" + n,
             lambda kind, tid, pg: self.listing(self.filtered(kind, tid), int(pg))),
            (r"search/([^/]+)/" + n, lambda q, pg: self.listing(self.search(q), int(pg))),
            (r"post/" + n, lambda pid: self.post(pid)),
        ]
        for pattern, handler in routes:
            m = re.fullmatch(pattern, "/".join(parts))
            if m and (not m.groups() or int(m.groups()[-1]) >= 1):
                return handler(*m.groups())
        raise NotFound("rest_no_route", "No route was found matching the URL and request method.")


class Handler(BaseHTTPRequestHandler):
    site = None

    def send(self, status, body, kind="application/json; charset=UTF-8"):
        if kind.startswith("application/json"):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        image = re.fullmatch(r"/images/([A-Za-z0-9_-]+)\.png", path)
        if image:
            colour = COLOURS[zlib.crc32(image.group(1).encode()) % len(COLOURS)]
            return self.send(200, png(colour), "image/png")
        if not path.startswith(PREFIX):
            return self.send(404, {"code": "rest_no_route",
                                   "message": "No route was found matching the URL and request method."})
        if self.headers.get("Authorization", "").strip() != AUTH:
            return self.send(401, {"code": "rest_forbidden", "message": "Sorry, you are not allowed to do that."})
        try:
            self.send(200, self.site.answer(path[len(PREFIX):]))
        except NotFound as e:
            self.send(404, {"code": e.code, "message": e.message})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the site's bp4a-api.")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    Handler.site = Site(data, "http://127.0.0.1:%d" % port)
    print("PORT %d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
