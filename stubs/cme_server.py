"""A stand-in for the content management server, for running the library's jobs by hand.

It serves the endpoints of shared/cme-api.md from stubs/cme-data.json (containers, schemas,
structures) and keeps content in memory. Start it with: python3 stubs/cme_server.py [port]
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote_plus, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "cme-data.json")) as data_file:
    DATA = json.load(data_file)
CONTENT = {}
NEXT_ID = [1]


class Answer(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def find(items, item_id):
    for item in items:
        if str(item["id"]) == item_id:
            return item
    raise Answer(404, "unknown id " + item_id)


def require_container(params):
    if not params.get("containerId"):
        raise Answer(400, "containerId is required")
    return params["containerId"]


def structure_tree(structure, depth, with_schema):
    node = {k: structure[k] for k in ("id", "name", "containerId")}
    if with_schema:
        node["schema"] = find(DATA["schemas"], structure["schemaId"])
    below = [s for s in DATA["structures"] if s["parent"] == structure["id"]] if depth > 0 else []
    node["children"] = [structure_tree(s, depth - 1, with_schema) for s in below]
    return node


def descendants(item_id):
    found = []
    for item in list(CONTENT.values()):
        if item.get("parentId") == item_id:
            found += [item["id"]] + descendants(item["id"])
    return found


def page_of(items, offset, limit):
    return items[offset:offset + limit] if limit else items[offset:]


def remove(ids):
    for item_id in ids:
        CONTENT.pop(item_id, None)
    return {"data": {"deleted": ids}}


def get(parts, params):
    kind, item_id = parts[0], parts[1] if len(parts) > 1 else None
    offset, limit = params.get("offset", 0), params.get("limit")
    if kind in ("containers", "schemas"):
        return {"data": find(DATA[kind], item_id) if item_id else page_of(DATA[kind], offset, limit)}
    if kind == "structure":
        container = require_container(params)
        depth, with_schema = int(params.get("depth", 0)), params.get("withSchema") == 1
        if item_id:
            structure = find([s for s in DATA["structures"] if s["containerId"] == container], item_id)
            return {"data": structure_tree(structure, depth, with_schema)}
        roots = [s for s in DATA["structures"] if s["containerId"] == container and s["parent"] is None]
        return {"data": [structure_tree(s, depth, with_schema) for s in roots]}
    container = require_container(params)
    items = [i for i in CONTENT.values() if i["containerId"] == container
             and ("structureId" not in params or i["structureId"] == params["structureId"])
             and ("parentId" not in params or i.get("parentId") == params["parentId"])]
    if item_id:
        return {"data": find(items, item_id)}
    pages = {"currentPage": offset // limit + 1, "totalPages": max(1, math.ceil(len(items) / limit))} \
        if limit else {"currentPage": 1, "totalPages": 1}
    return {"data": page_of(items, offset, limit), "pagination": pages}


def post(parts, params):
    item = {"id": "i%d" % NEXT_ID[0], "containerId": require_container(params),
            "structureId": params.get("structureId"), "data": params.get("data", {})}
    find(DATA["containers"], item["containerId"])
    if params.get("parentId"):
        item["parentId"] = find(CONTENT.values(), params["parentId"])["id"]
    NEXT_ID[0] += 1
    CONTENT[item["id"]] = item
    return {"data": item}


def put(parts, params):
    item = find(CONTENT.values(), parts[1] if len(parts) > 1 else "")
    item.update({k: params[k] for k in ("structureId", "parentId", "data") if k in params})
    return {"data": item}


def delete(parts, params):
    item = find(CONTENT.values(), parts[1] if len(parts) > 1 else "")
    if parts[2:] == ["children"]:
        return remove(descendants(item["id"]))
    return remove([item["id"]] + (descendants(item["id"]) if params.get("traverse") == 1 else []))


class Handler(BaseHTTPRequestHandler):
    ROUTES = {"GET": get, "POST": post, "PUT": put, "DELETE": delete}
    KINDS = {"GET": ("containers", "schemas", "structure", "content")}

    def handle_one(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        length = int(self.headers.get("Content-Length", 0))
        payload = self.rfile.read(length).decode("utf-8") if length else ""
        try:
            if not parts or parts[0] not in self.KINDS.get(self.command, ("content",)):
                raise Answer(404, "no such endpoint " + url.path)
            text = unquote_plus(url.query) if self.command in ("GET", "DELETE") else payload
            params = json.loads(text) if text else {}
            status, body = 200, self.ROUTES[self.command](parts, params)
        except Answer as answer:
            status, body = answer.status, {"error": str(answer)}
        except ValueError as error:
            status, body = 400, {"error": "bad JSON: %s" % error}
        out = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_PUT = do_DELETE = handle_one


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("CME server stand-in on http://localhost:%d" % port)
    HTTPServer(("localhost", port), Handler).serve_forever()
