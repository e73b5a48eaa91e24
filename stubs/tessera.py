#!/usr/bin/env python3
"""Stand-in for the Tessera sign-in service (the issuer and the PDS in one), on this machine only.

A sign-in service is not rebuilt here. This plain stand-in answers the calls that the SDK
(at.tessera.sdk.login) makes, from what each request carries; accounts, codes, tickets and
delegations live in memory. It checks no passkey signature and signs no token: its id_tokens have
an unsigned header and an empty signature, which the SDK does not read.

    python3 stubs/tessera.py PORT
"""
import base64
import hashlib
import html
import json
import re
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

SUFFIX = ".tessera.at"
HANDLE = re.compile(r"^[a-z0-9-]{1,63}" + re.escape(SUFFIX) + "$")
RESERVED = {"admin", "root", "support", "tessera"}

accounts = {}     # handle -> did
credentials = {}  # passkey credential id -> did
codes = {}        # authorization code -> what /auth was asked
tickets = {}      # passkey ticket -> what /start was asked
proofs = {}       # proof -> did
tokens = {}       # access token -> did
delegations = {}  # (did, agent) -> {"scopes", "validUntil"}


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def sha256(text):
    return b64url(hashlib.sha256(text.encode()).digest())


def did_of(handle):
    return accounts.setdefault(handle, "did:stub:" + hashlib.sha256(handle.encode()).hexdigest()[:24])


def handle_of(did):
    return next((h for h, d in accounts.items() if d == did), None)


def handle_problem(handle):
    if not HANDLE.match(handle or ""):
        return "invalid"
    if handle[: -len(SUFFIX)] in RESERVED:
        return "reserved"
    return "taken" if handle in accounts else None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, headers=()):
        data = b"" if body is None else (body if isinstance(body, bytes) else json.dumps(body).encode())
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        if body is not None and not isinstance(body, bytes):
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def issuer(self):
        return "http://" + self.headers["Host"]

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/auth":
            return self.auth(query)
        if url.path == "/me":
            did = tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
            if did is None:
                return self.answer(401, {"error": "invalid_token"})
            handle = handle_of(did)
            return self.answer(200, {"sub": did, "preferred_username": handle, "name": handle.split(".")[0]})
        if url.path == "/tessera/delegation":
            # What an account lets an agent do, as the room server asks it.
            return self.answer(200, delegations.get((query.get("did"), query.get("agent")), {"scopes": []}))
        if url.path == "/tessera/app-passkey/handle":
            problem = handle_problem(query.get("handle"))
            return self.answer(200, {"available": True} if problem is None else {"available": False, "reason": problem})
        self.answer(404, {"error": "NotFound"})

    def auth(self, query):
        """The sign-in page: asks for the handle, then sends the browser back with a code."""
        if "handle" not in query:
            fields = "".join(f'<input type="hidden" name="{html.escape(k)}" value="{html.escape(v)}">'
                             for k, v in query.items())
            page = f'<form action="/auth">{fields}<input name="handle"><button>Sign in</button></form>'
            return self.answer(200, page.encode(), [("Content-Type", "text/html")])
        handle = query["handle"]
        back = {"state": query.get("state", "")}
        if not HANDLE.match(handle) or query.get("response_type") != "code":
            back["error"] = "invalid_request"
        else:
            code = secrets.token_urlsafe(16)
            codes[code] = dict(query, did=did_of(handle))
            back["code"] = code
        self.answer(302, headers=[("Location", query.get("redirect_uri", "") + "?" + urlencode(back))])

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path == "/token":
            return self.token({k: v[0] for k, v in parse_qs(self.body()).items()})
        if url.path == "/tessera/app-passkey/start":
            return self.passkey_start(json.loads(self.body()))
        if url.path == "/tessera/app-passkey/finish":
            return self.passkey_finish(json.loads(self.body()))
        self.answer(404, {"error": "NotFound"})

    def token(self, form):
        if form.get("grant_type") == "authorization_code":
            asked = codes.pop(form.get("code"), None)
            if (asked is None or asked["client_id"] != form.get("client_id")
                    or asked["redirect_uri"] != form.get("redirect_uri")
                    or asked.get("code_challenge") != sha256(form.get("code_verifier", ""))):
                return self.answer(400, {"error": "invalid_grant"})
            did, nonce = asked["did"], asked["nonce"]
        elif form.get("grant_type") == "urn:tessera:params:oauth:grant-type:app-passkey":
            did, nonce = proofs.pop(form.get("proof"), None), form.get("nonce")
            if did is None:
                return self.answer(400, {"error": "invalid_grant"})
        else:
            return self.answer(400, {"error": "unsupported_grant_type"})
        now = int(time.time())
        claims = {"iss": self.issuer(), "aud": form["client_id"], "iat": now, "exp": now + 3600,
                  "nonce": nonce, "sub": did, "preferred_username": handle_of(did)}
        header = b64url(json.dumps({"alg": "none", "typ": "JWT"}).encode())
        access = secrets.token_urlsafe(24)
        tokens[access] = did
        self.answer(200, {"id_token": header + "." + b64url(json.dumps(claims).encode()) + ".",
                          "access_token": access, "token_type": "Bearer", "expires_in": 3600})

    def passkey_start(self, asked):
        challenge = b64url(secrets.token_bytes(32))
        rp = self.headers["Host"].split(":")[0]
        intent = asked.get("intent")
        if intent == "signup":
            problem = handle_problem(asked.get("handle"))
            if problem == "taken":
                return self.answer(409, {"error": "HandleNotAvailable"})
            if problem is not None:
                return self.answer(400, {"error": "InvalidHandle"})
            handle = asked["handle"]
            options = {"challenge": challenge, "rp": {"id": rp, "name": "Tessera"},
                       "user": {"id": b64url(handle.encode()), "name": handle, "displayName": handle},
                       "pubKeyCredParams": [{"type": "public-key", "alg": -7}]}
        elif intent == "signin":
            options = {"challenge": challenge, "rpId": rp, "userVerification": "required"}
        elif intent == "delegation":
            handle = handle_of(asked.get("did"))
            if handle is None:
                return self.answer(400, {"error": "UnknownAccount"})
            if asked.get("action") == "grant":
                sentence = (f"{handle} lets {asked['agent']} use {', '.join(asked.get('scopes', []))}"
                            f" until {asked.get('validUntil', 'revoked')}.")
            else:
                sentence = f"{handle} takes back what {asked['agent']} may do."
            challenge = sha256(sentence)
            options = {"challenge": challenge, "rpId": rp, "userVerification": "required"}
        else:
            return self.answer(400, {"error": "InvalidRequest"})
        ticket = secrets.token_urlsafe(16)
        tickets[ticket] = asked
        answer = {"ticket": ticket, "publicKey": options}
        if intent == "delegation":
            answer["sentence"] = sentence
        self.answer(200, answer)

    def passkey_finish(self, sent):
        asked = tickets.pop(sent.get("ticket"), None)
        credential = (sent.get("response") or {}).get("id")
        if asked is None or not credential:
            return self.answer(400, {"error": "InvalidRequest"})
        if asked["intent"] == "signup":
            credentials[credential] = did_of(asked["handle"])
        did = credentials.get(credential)
        if did is None:
            return self.answer(400, {"error": "UnknownCredential"})
        if asked["intent"] != "delegation":
            proof = secrets.token_urlsafe(24)
            proofs[proof] = did
            return self.answer(200, {"proof": proof, "did": did})
        if did != asked["did"]:
            return self.answer(403, {"error": "ConsentMismatch"})
        done = {"agent": asked["agent"], "action": asked["action"]}
        if asked["action"] == "grant":
            delegations[(did, asked["agent"])] = {"scopes": asked.get("scopes", []),
                                                  "validUntil": asked.get("validUntil")}
            if asked.get("validUntil"):
                done["validUntil"] = asked["validUntil"]
        else:
            delegations.pop((did, asked["agent"]), None)
        self.answer(200, done)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
