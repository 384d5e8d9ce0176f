#!/usr/bin/env python3
"""Stand-in for the store's API server, which can't be had here (see README).

Answers the calls the app makes (POST of form fields to /api?call=<name>; openCart as a GET)
from the catalogue in store.json beside this file. Python 3 standard library only.
Usage: python3 stubs/store_api.py [port]   (default 8765, the port config.json names)
"""
import html
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "store.json"), encoding="utf-8") as f:
    STORE = json.load(f)
CATEGORIES = {c["categoryId"]: c for c in STORE["categories"]}
PRODUCTS = {p["productId"]: p for p in STORE["products"]}
NEWS = sorted(STORE["news"], key=lambda n: n["newsDate"], reverse=True)
NEWS_BY_ID = {n["newsId"]: n for n in NEWS}
carts = {}
carts_lock = threading.Lock()


class ApiError(Exception):
    def __init__(self, code, description):
        super().__init__(description)
        self.code, self.description = code, description


def thumb(images):
    return images[0] if images else "null"


def page(rows, fields):
    offset, limit = int(fields.get("offset", 0)), int(fields.get("limit", 20))
    return rows[offset:offset + limit]


def product_row(p):
    return {"type": "product", "productId": p["productId"], "name": p["name"], "thumb": thumb(p["images"]),
            "descriptionShort": p["descriptionShort"], "price": p["price"],
            "availability": p["availability"], "productUrl": p["productUrl"]}


def lookup(table, key, what):
    try:
        return table[int(key)]
    except (KeyError, ValueError, TypeError):
        raise ApiError(-2, "%s %s not found" % (what, key))


def get_category_children(f):
    cat = lookup(CATEGORIES, f.get("categoryId"), "category")
    subs = [{"type": "category", "categoryId": c["categoryId"], "name": c["name"], "thumb": c["thumb"],
             "descriptionShort": c["descriptionShort"]}
            for c in STORE["categories"] if c.get("parentId") == cat["categoryId"]]
    prods = [product_row(p) for p in STORE["products"] if p["categoryId"] == cat["categoryId"]]
    return {"items": page(subs + prods, f)}


def get_product(f):
    p = lookup(PRODUCTS, f.get("productId"), "product")
    keys = ("name", "descriptionShort", "descriptionLong", "price", "availability", "images", "productUrl")
    return {"product": {k: p[k] for k in keys}}


def search_products(f):
    text = f.get("queryText", "").lower()
    found = [product_row(p) for p in STORE["products"]
             if text in p["name"].lower() or text in p["descriptionShort"].lower()]
    return {"items": page(found, f)}


def set_cart(f):
    try:
        lines = json.loads(f.get("products", ""))
    except ValueError:
        raise ApiError(-3, "products is not a JSON array")
    cart = []
    for line in lines:
        p = lookup(PRODUCTS, line.get("productId"), "product")
        quantity = int(line.get("quantity", 0))
        if quantity < 1:
            raise ApiError(-3, "invalid quantity for %s" % p["name"])
        if p["availability"] != -1 and quantity > p["availability"]:
            raise ApiError(-900, "Quantità non disponibile per %s: disponibili %d" % (p["name"], p["availability"]))
        cart.append((p, quantity))
    with carts_lock:
        cart_id = len(carts) + 1
        carts[cart_id] = cart
    return {"cartId": cart_id}


def get_news_list(f):
    return {"news": [{"newsId": n["newsId"], "title": n["title"], "newsDate": n["newsDate"]} for n in page(NEWS, f)]}


def get_news(f):
    n = lookup(NEWS_BY_ID, f.get("newsId"), "news")
    return {"news": {k: n[k] for k in ("title", "newsDate", "text", "thumb", "newsUrl")}}


CALLS = {"getCategoryChildren": get_category_children, "getProduct": get_product,
         "searchProducts": search_products, "setCart": set_cart,
         "getNewsList": get_news_list, "getNews": get_news}


def open_cart(query):
    cart_id = query.get("cartId", "")
    with carts_lock:
        cart = carts.get(int(cart_id)) if cart_id.isdigit() else None
    if cart is None:
        return 404, "<html><body><h1>Carrello non trovato</h1></body></html>"
    rows = "".join("<tr><td>%s</td><td>%d</td><td>%.2f &euro;</td></tr>" % (html.escape(p["name"]), q, p["price"] * q)
                   for p, q in cart)
    total = sum(p["price"] * q for p, q in cart)
    return 200, ("<html><head><meta charset=\"utf-8\"><title>Carrello</title></head><body><h1>Carrello</h1>"
                 "<table><tr><th>Prodotto</th><th>Quantità</th><th>Prezzo</th></tr>%s</table>"
                 "<p>Totale: %.2f &euro;</p></body></html>" % (rows, total))


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self, fields):
        query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}
        call = query.get("call", "")
        if call == "openCart":
            status, body = open_cart(query)
            return self.send(status, body, "text/html")
        try:
            if call not in CALLS:
                raise ApiError(-1, "unknown call '%s'" % call)
            reply = dict(result="OK", **CALLS[call](fields))
        except ApiError as e:
            reply = {"result": "ERROR", "errorCode": e.code, "errorDescription": e.description}
        self.send(200, json.dumps(reply, ensure_ascii=False), "application/json")

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        body = self.rfile.read(length).decode("utf-8")
        self.answer({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("store API stand-in on http://127.0.0.1:%d/api?call=" % port, flush=True)
    server.serve_forever()
