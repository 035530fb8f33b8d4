#!/usr/bin/env python3
"""Stand-in for the supplier's site that the app talks to (crm.example, orders.example,
photos.example; stubs/hosts points them at 127.0.0.1). It does the site's work on its own data
files: accounts.json (accounts with code and password, a TIP 3 account's sub-accounts),
price<ID_POST>.tsv (a supplier's price rows, the PriceRec fields tab-separated) and foto/.

  /sale/getUser.php     ID_POST, KOD, PSWRD: the account as XML, or an HTML :ERROR: page
  /sale/sendOrder1.php  the order's "~"-separated lists: keeps it, answers ORDID and ERRIDD
  /sale/getPrice.php    ID_ACCOUNT: a zip of the price of the account's supplier
  /img/foto/f<KOD>.jpg  the product's photo, or a 404 page

Run: python3 stubs/server.py [port]   (port 80 by default, as the app's URLs name no port)
"""
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
EMPTY = "~~~@@@~~~"
FIELDS = ["ID_POST", "ID_POK", "LOGIN", "ID_ACCOUNT", "POK_ACCOUNT", "TIP", "SOST_POK",
          "POK_NAME", "POST_NAME", "PSWRD", "KOD"]

with open(os.path.join(HERE, "accounts.json"), encoding="utf-8") as f:
    ACCOUNTS = json.load(f)
ORDERS = []


def find_account(id_account):
    """The account or sub-account with this ID_ACCOUNT, and the supplier it buys from."""
    for acc in ACCOUNTS:
        if str(acc["ID_ACCOUNT"]) == id_account:
            return acc, acc["ID_POST"]
        for sub in acc.get("SUB", []):
            if str(sub["ID_ACCOUNT"]) == id_account:
                return sub, acc["ID_POST"]
    return None, None


def price_rows(id_post):
    path = os.path.join(HERE, "price%s.tsv" % id_post)
    if not os.path.exists(path):
        return []
    with open(path, encoding="utf-8") as f:
        return [line.rstrip("\n").split("\t") for line in f if line.strip()]


def account_xml(acc):
    return "".join("<%s>%s</%s>" % (k, str(acc.get(k, "")) or EMPTY, k) for k in FIELDS)


def error_page(text):
    return "<!DOCTYPE html><html><body><p>:ERROR: %s</p></body></html>" % text


class Handler(BaseHTTPRequestHandler):
    def params(self):
        url = urlsplit(self.path)
        params = dict(parse_qsl(url.query))
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            params.update(parse_qsl(self.rfile.read(length).decode("utf-8")))
        return url.path, params

    def answer(self, status, body, ctype="text/xml; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        self.do_GET()

    def do_GET(self):
        path, p = self.params()
        if path == "/sale/getUser.php":
            acc = next((a for a in ACCOUNTS if a["KOD"] == p.get("KOD") and a["PSWRD"] == p.get("PSWRD")), None)
            if acc is None:
                return self.answer(403, error_page("неверный код или пароль"), "text/html; charset=utf-8")
            subs = "".join("<StrSpTP>%s</StrSpTP>" % account_xml(s) for s in acc.get("SUB", []))
            return self.answer(200, '<?xml version="1.0" encoding="UTF-8"?><response><document>%s</document>'
                               '<SpTP>%s</SpTP></response>' % (account_xml(acc), subs))
        if path == "/sale/sendOrder1.php":
            acc, id_post = find_account(p.get("ID_ACCOUNT", ""))
            known = {row[0] for row in price_rows(id_post)}
            lists = {k: p.get(k, "").split("~")[:-1] for k in ("STRIDD", "TVRID", "TVRKOL", "TVRCENA")}
            lines = [dict(zip(lists, line)) for line in zip(*lists.values())]
            good = [line for line in lines if line["TVRID"] in known]
            ordid = 0
            if acc is not None and good:
                ORDERS.append({"ID_ACCOUNT": acc["ID_ACCOUNT"], "KOMENT": p.get("KOMENTUTF", ""), "LINES": good})
                ordid = 1000 + len(ORDERS)
            err = "~".join(line["STRIDD"] for line in lines if line["TVRID"] not in known)
            return self.answer(200, '<?xml version="1.0" encoding="UTF-8"?><response><document>'
                               '<ORDID>%d</ORDID><ERRIDD>%s</ERRIDD></document></response>' % (ordid, err))
        if path == "/sale/getPrice.php":
            acc, id_post = find_account(p.get("ID_ACCOUNT", ""))
            if acc is None:
                return self.answer(404, error_page("нет такого клиента"), "text/html; charset=utf-8")
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                z.writestr("price.tsv", "".join("\t".join(row) + "\n" for row in price_rows(id_post)))
            return self.answer(200, buf.getvalue(), "application/zip")
        name = os.path.basename(path)
        photo = os.path.join(HERE, "foto", name)
        if path.startswith("/img/foto/") and os.path.isfile(photo):
            with open(photo, "rb") as f:
                return self.answer(200, f.read(), "image/jpeg")
        self.answer(404, "<!DOCTYPE html><html><body>404 Not Found</body></html>", "text/html; charset=utf-8")

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler).serve_forever()
