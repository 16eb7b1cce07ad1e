#!/usr/bin/env python3
"""Stand-in for the HTTP mail service that sendUrl and uploadUrl call (not the real service).

It answers the requests that HttpUtils and ParamUtils make: an upload stores the file and answers
its remote path as `data`; a send composes a real MIME message and, in place of the SMTP server
named by sendConfig.host, delivers it as an .eml file into its outbox.

Usage: python3 stubs/mail_service.py [--port PORT] [--folder FOLDER]
  PORT   defaults to the port of sendUrl in src/main/resources/mail.properties
  FOLDER keeps uploads/ and outbox/; defaults to ./mail-service
"""
import argparse
import json
import mimetypes
import uuid
from email.message import EmailMessage
from email.parser import BytesParser
from email.policy import HTTP, SMTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit

PROPERTIES = Path(__file__).resolve().parent.parent / "src/main/resources/mail.properties"


def read_urls():
    """The sendUrl and uploadUrl of mail.properties."""
    props = {}
    for line in PROPERTIES.read_text(encoding="utf-8").splitlines():
        if "=" in line and not line.lstrip().startswith("#"):
            key, value = line.split("=", 1)
            props[key.strip()] = value.strip()
    return urlsplit(props["sendUrl"]), urlsplit(props["uploadUrl"])


SEND_URL, UPLOAD_URL = read_urls()
PARSER = argparse.ArgumentParser(description="stand-in for the HTTP mail service")
PARSER.add_argument("--port", type=int, default=SEND_URL.port)
PARSER.add_argument("--folder", type=Path, default=Path("mail-service"))
ARGS = PARSER.parse_args()
PORT = ARGS.port
FOLDER = ARGS.folder.resolve()
UPLOADS = FOLDER / "uploads"
OUTBOX = FOLDER / "outbox"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        path = urlsplit(self.path).path
        if path == UPLOAD_URL.path:
            self.answer(upload(self.headers.get("Content-Type", ""), body))
        elif path == SEND_URL.path:
            self.answer(send(json.loads(body.decode("utf-8"))))
        else:
            self.answer({"status": "404", "msg": path + " not found"}, 404)

    def answer(self, result, code=200):
        data = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def upload(content_type, body):
    """Stores the multipart part named `file` under uploads/<id>/<its name>; data is that remote path."""
    form = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    for part in form.iter_parts():
        if part.get_param("name", header="content-disposition") == "file":
            name = Path(part.get_filename() or "file").name
            remote = Path("uploads", uuid.uuid4().hex, name)
            (FOLDER / remote).parent.mkdir(parents=True)
            (FOLDER / remote).write_bytes(part.get_payload(decode=True))
            return {"status": "200", "msg": "上传成功", "data": remote.as_posix()}
    return {"status": "400", "msg": "no part named file"}


def send(request):
    """Composes the mail of a send request and writes it into outbox/; data is the .eml file's name."""
    attachments = []
    for remote in request.get("filePaths", []):
        stored = (FOLDER / remote).resolve()
        if not stored.is_relative_to(UPLOADS) or not stored.is_file():
            return {"status": "404", "msg": remote + " not found"}
        attachments.append(stored)
    message = EmailMessage()
    message["From"] = request["sender"]
    message["To"] = ", ".join(request["recipients"])
    if request.get("cc"):
        message["Cc"] = ", ".join(request["cc"])
    message["Subject"] = request["title"]
    message.set_content(request["html"], subtype="html")
    for stored in attachments:
        kind = (mimetypes.guess_type(stored.name)[0] or "application/octet-stream").split("/")
        message.add_attachment(stored.read_bytes(), maintype=kind[0], subtype=kind[1], filename=stored.name)
    OUTBOX.mkdir(parents=True, exist_ok=True)
    name = uuid.uuid4().hex + ".eml"
    (OUTBOX / name).write_bytes(message.as_bytes(policy=SMTP))
    return {"status": "200", "msg": "发送成功", "data": name}


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("mail service stand-in on http://127.0.0.1:%d, folder %s" % (PORT, FOLDER), flush=True)
    server.serve_forever()
