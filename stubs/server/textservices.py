#!/usr/bin/env python3
"""Stand-in for two outside hosts the super editor talks to, run on this machine:

- the translation service: GET /translate?doctype=json&type=AUTO&i=<text> answers in the
  service's JSON shape, one {"src","tgt"} per line of the input. It cannot translate; the "tgt"
  it makes is the line marked with the target language ("EN: ..." for text with Chinese
  characters, "中: ..." otherwise).
- the cloud clipboard: POST /api/cloud/addorupdateclip.do with the form fields content, type
  (CLIP or SENTENCE), id (to update), token, temp and secret_key. It checks the signature
  (MD5 of the other fields sorted as "k=v&", then the app's package name), requires a token,
  keeps the clips in memory and answers {"code":200,"result":"<id>"}. GET /admin/clips lists them.

Prints "listening on http://127.0.0.1:PORT" once ready. Usage: textservices.py --port 0
"""
import argparse
import hashlib
import json
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PACKAGE = "com.elvator.dmaudioeditor"
LIMITS = {"CLIP": 5000, "SENTENCE": 300}
clips = {}
lock = threading.Lock()


def translate(text):
    result = []
    for line in [l for l in text.split("\n") if l.strip()]:
        mark = "EN: " if re.search(r"[\u4e00-\u9fff]", line) else "中: "
        result.append([{"src": line, "tgt": mark + line}])
    return {"type": "AUTO", "errorCode": 0, "elapsedTime": 0, "translateResult": result}


def signature(fields):
    s = "".join("%s=%s&" % (k, fields[k]) for k in sorted(fields) if k != "secret_key")
    return hashlib.md5((s + PACKAGE).encode("utf-8")).hexdigest()


def add_or_update_clip(fields):
    if not fields.get("token"):
        return {"code": 50000, "result": "登录已失效"}
    if fields.get("secret_key") != signature(fields):
        return {"code": 1001, "result": "签名错误"}
    kind = fields.get("type", "CLIP")
    content = fields.get("content", "")
    if kind not in LIMITS or len(content) > LIMITS[kind]:
        return {"code": 1003, "result": "内容超出长度"}
    with lock:
        cid = int(fields["id"]) if fields.get("id") else len(clips) + 1
        clips[cid] = {"id": cid, "type": kind, "content": content, "token": fields["token"]}
    return {"code": 200, "result": str(cid)}


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.endswith("/translate"):
            self.reply(translate(parse_qs(url.query).get("i", [""])[0]))
        elif url.path == "/admin/clips":
            with lock:
                self.reply(sorted(clips.values(), key=lambda c: c["id"]))
        else:
            self.reply({"code": 404, "result": "not found"}, 404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        fields = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        if urlparse(self.path).path.endswith("/api/cloud/addorupdateclip.do"):
            self.reply(add_or_update_clip(fields))
        else:
            self.reply({"code": 404, "result": "not found"}, 404)

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    server = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
