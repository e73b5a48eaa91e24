#!/usr/bin/env python3
"""Stand-in for the game's room server, on this machine only.

A game's server is not rebuilt here. This plain stand-in answers the routes that
at.tessera.buzzr.room.RoomClient and RoomLink call, with rooms, members and what was reported kept
in memory; ranks, the board, careers and profiles are computed from the reported games and times.
A guest joins a room the way its link names it: the page /r/{code}, whose form posts the name,
whether the room keeps the guest's games and ranks the guest's times, and, if the guest brings
them, a picture, a name clip and an own line (its words and recording), which are served back at
the routes the app reads. The host's consent is read from the sign-in stand-in's delegations
(stubs/tessera.py), and the host is ranked while it allows the games.

    python3 stubs/rooms.py PORT TESSERA_ADDRESS
"""
import base64
import hashlib
import html
import json
import re
import secrets
import sys
import time
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from urllib.request import urlopen

CODE_LETTERS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
TESSERA = sys.argv[2] if len(sys.argv) > 2 else ""
rooms = {}    # code -> room
hosts = {}    # host member id -> codes of the rooms it opened
brought = {}  # member id -> what the member brought: "avatar", "name", "line" (bytes), "words"
JOIN_PAGE = ('<form method="post" enctype="multipart/form-data"><input name="name">'
             '<label>Bild <input type="file" name="avatar" accept="image/*"></label>'
             '<label>Dein Name gesprochen <input type="file" name="name-clip" accept="audio/ogg"></label>'
             '<label>Dein Spruch <input name="words"> <input type="file" name="line" accept="audio/ogg"></label>'
             '<label><input type="checkbox" name="agreed" checked> Meine Spiele merken</label>'
             '<label><input type="checkbox" name="ranked" checked> Auf die Bestenliste</label>'
             '<button>Mitspielen</button></form>')


def claims_of(id_token):
    """The id_token's claims; its signature is not this stand-in's to check."""
    try:
        part = id_token.split(".")[1]
        return json.loads(base64.urlsafe_b64decode(part + "=" * (-len(part) % 4)))
    except (IndexError, ValueError):
        return None


def member(room, member_id):
    return next((m for m in room["members"] if m["id"] == member_id), None)


def career(room, m):
    """What a member solved in the reported games, and in which genres."""
    genres = {}
    solved = 0
    for game in room["games"]:
        for result in game.get("results", []):
            if result.get("member") == m["id"]:
                solved += len(result.get("solved", []))
                for song in result.get("solved", []):
                    genre = room["genres"].get(song.get("id")) or song.get("genre")
                    if genre:
                        genres[genre] = genres.get(genre, 0) + 1
    return {"solved": solved, "genres": genres}


def times(room, track):
    """The fastest time of each member on a track, fastest first."""
    best = {}
    for r in room["ranks"]:
        if r["song"]["id"] == track:
            best[r["member"]] = min(best.get(r["member"], 10 ** 9), r["buzzedAtMillis"])
    return sorted(best.items(), key=lambda kv: kv[1])


def profile(room, m):
    """The profile of a member, from the games and times reported in the room."""
    games = [g for g in room["games"] if any(r.get("member") == m["id"] for r in g.get("results", []))]
    mine = [next(r for r in g["results"] if r.get("member") == m["id"]) for g in games]
    c = career(room, m)
    recent = []
    for game, result in list(zip(games, mine))[-5:][::-1]:
        table = game.get("table") or {"seats": [], "songs": []}
        seats = [{"name": s.get("name"), "place": s.get("place", 0), "points": s.get("points", 0),
                  "you": s.get("member") == m["id"],
                  "key": (member(room, s.get("member")) or {}).get("key")} for s in table.get("seats", [])]
        recent.append({"at": game["at"], "place": result.get("place", 0), "players": game.get("players", 0),
                       "points": result.get("points", 0), "songs": result.get("solved", []),
                       "with": [{"name": s["name"], "key": s["key"]} for s in seats if not s["you"]],
                       "table": {"seats": seats, "songs": table.get("songs", [])}})
    firsts = [(track, ms) for track in {r["song"]["id"] for r in room["ranks"]}
              for who, ms in times(room, track)[:1] if who == m["id"]]
    return {"name": m["name"], "avatar": m.get("avatar", False),
            "profile": {"firstPlayed": games[0]["at"] if games else None,
                        "stats": {"games": len(games), "wins": sum(1 for r in mine if r.get("place") == 1),
                                  "solved": c["solved"], "missed": sum(r.get("missed", 0) for r in mine),
                                  "genres": c["genres"]},
                        "recent": recent},
            "firsts": {"count": len(firsts), "songs": [{"song": {"id": t}, "millis": ms} for t, ms in firsts]},
            "flairs": []}


def consent(room):
    """What the host allowed Buzzr's agent, as the sign-in service keeps it."""
    host = member(room, room["host"])
    if host is None or not host.get("did"):
        return "none"
    asked = f"{TESSERA}/tessera/delegation?did={quote(host['did'])}&agent={quote(room['agent'])}"
    scopes = json.load(urlopen(asked, timeout=5)).get("scopes", [])
    allowed = "forget" if "buzzr.forget" in scopes else "games" if "buzzr.games" in scopes else "none"
    host["ranked"] = allowed == "games"
    return allowed


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, kind="application/json", headers=()):
        data = b"" if body is None else (body if isinstance(body, bytes) else json.dumps(body).encode())
        self.send_response(status)
        self.send_header("Content-Type", kind)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()

    def form(self):
        """The join form's fields as bytes, from a multipart or a plain form post."""
        kind = self.headers.get("Content-Type", "")
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not kind.startswith("multipart/form-data"):
            return {k: v[0].encode() for k, v in parse_qs(raw.decode()).items()}
        message = BytesParser(policy=policy.default).parsebytes(f"Content-Type: {kind}\r\n\r\n".encode() + raw)
        return {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                for part in message.iter_parts()}

    def serve_brought(self, m, what, headers=()):
        """Answers with what member [m] brought, if it is there."""
        data = brought.get((m or {}).get("id"), {}).get(what)
        if not data:
            return self.answer(404, {"error": "NotFound"})
        self.answer(200, data, "application/octet-stream", headers)

    def room(self, code):
        """The room at [code] when the bearer holds its token; None after answering otherwise."""
        room = rooms.get(code)
        if room is None:
            self.answer(404, {"error": "NoRoom"})
        elif self.headers.get("Authorization") != "Bearer " + room["token"]:
            self.answer(401, {"error": "NotYourRoom"})
        else:
            return room

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        if parts[0] == "r" and len(parts) == 2:
            return self.answer(200 if parts[1] in rooms else 404, JOIN_PAGE.encode(), "text/html")
        if parts[:2] != ["api", "rooms"] or len(parts) < 3:
            return self.answer(404, {"error": "NotFound"})
        room = self.room(parts[2])
        if room is None:
            return
        rest = parts[3:]
        if not rest:
            return self.answer(200, {"members": [dict(m, career=career(room, m)) for m in room["members"]]})
        if rest == ["host", "consent"]:
            return self.answer(200, {"agent": room["agent"]})
        if rest == ["host", "profile"]:
            host = member(room, room["host"])
            return self.answer(200, profile(room, host) if host else {})
        if rest[0] == "players" and len(rest) == 3 and rest[2] == "profile":
            seated = next((m for m in room["members"] if m["key"] == rest[1] and m["agreed"]), None)
            return self.answer(200, profile(room, seated)) if seated else self.answer(404, {"error": "NotShown"})
        if rest[:2] == ["ranks", "deezer"] and len(rest) == 3:
            ranked = times(room, rest[2])
            found = {"count": len(ranked), "times": [ms for _, ms in ranked],
                     "mine": dict(ranked), "top": [{"name": member(room, w)["name"], "millis": ms} for w, ms in ranked[:3]]}
            if ranked:
                found["record"] = found["top"][0]
            return self.answer(200, found)
        if rest == ["ranks", "board"]:
            themes = parse_qs(url.query).get("theme", [])
            ranks = [r for r in room["ranks"] if not themes or r.get("theme") in themes]
            tracks = {r["song"]["id"] for r in ranks}
            rows = []
            for m in room["members"]:
                places = [[w for w, _ in times(room, t)].index(m["id"]) for t in tracks
                          if m["id"] in [w for w, _ in times(room, t)]]
                if places:
                    rows.append({"name": m["name"], "key": m["key"], "records": places.count(0),
                                 "podium": sum(1 for p in places if p < 3), "songs": len(places),
                                 "best": min(r["buzzedAtMillis"] for r in ranks if r["member"] == m["id"])})
            rows.sort(key=lambda r: (-r["records"], r["best"]))
            return self.answer(200, {"songs": len(tracks), "rows": rows})
        if rest[0] == "members" and len(rest) == 3 and rest[2] in ("avatar", "name", "line"):
            words = quote(brought.get(rest[1], {}).get("words", ""))
            return self.serve_brought(member(room, rest[1]), rest[2], [("x-buzzr-line", words)] if rest[2] == "line" else [])
        if rest[0] == "players" and rest[2:] == ["avatar"]:
            return self.serve_brought(next((m for m in room["members"] if m["key"] == rest[1] and m["agreed"]), None), "avatar")
        if rest[:2] == ["ranks", "deezer"] and rest[3:] == ["holder", "avatar"]:
            ranked = times(room, rest[2])
            return self.serve_brought(member(room, ranked[0][0]) if ranked else None, "avatar")
        self.answer(404, {"error": "NotFound"})

    def do_POST(self):
        parts = urlsplit(self.path).path.strip("/").split("/")
        if parts == ["api", "rooms", "for-app"]:
            return self.open()
        if parts[0] == "r" and len(parts) == 2 and parts[1] in rooms:
            sent = self.form()
            name = sent.get("name", b"").decode().strip()[:32] or "Gast"
            room, guest = rooms[parts[1]], "g" + secrets.token_hex(4)
            brought[guest] = {k: sent[f] for k, f in [("avatar", "avatar"), ("name", "name-clip"), ("line", "line")]
                              if sent.get(f)}
            brought[guest]["words"] = sent.get("words", b"").decode().strip()
            room["members"].append({"id": guest, "name": name, "agreed": "agreed" in sent,
                                    "key": "k" + secrets.token_hex(6), "ranked": "ranked" in sent,
                                    "avatar": "avatar" in brought[guest], "nameClip": "name" in brought[guest],
                                    "ownLine": "line" in brought[guest] and bool(brought[guest]["words"])})
            return self.answer(200, f"<p>{html.escape(name)} spielt mit.</p>".encode(), "text/html")
        if parts[:2] != ["api", "rooms"] or len(parts) < 4:
            return self.answer(404, {"error": "NotFound"})
        room = self.room(parts[2])
        if room is None:
            return
        rest, sent = parts[3:], self.body()
        if rest == ["answers"]:
            room["answers"].append(json.loads(sent))
        elif rest == ["ranks"]:
            room["ranks"].append(json.loads(sent))
        elif rest == ["games"]:
            room["games"].append(dict(json.loads(sent), at=time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())))
        elif rest == ["corrections"]:
            room["corrections"].append(json.loads(sent))
        elif rest == ["host", "genres"]:
            songs = json.loads(sent).get("songs", [])
            fresh = [s for s in songs if s["id"] not in room["genres"]]
            room["genres"].update({s["id"]: s["genre"] for s in fresh})
            return self.answer(200, {"counted": len(fresh)})
        elif rest == ["host", "consent"]:
            return self.answer(200, {"consent": consent(room)})
        elif rest != ["played"]:
            return self.answer(404, {"error": "NotFound"})
        self.answer(200, {})

    def do_PUT(self):
        parts = urlsplit(self.path).path.strip("/").split("/")
        if parts[:2] != ["api", "rooms"] or len(parts) < 3:
            return self.answer(404, {"error": "NotFound"})
        room = self.room(parts[2])
        if room is None:
            return
        host = member(room, room["host"])
        if parts[3:] == ["host", "ranks"] and host:
            host["ranked"] = json.loads(self.body()).get("ranked", False)
            return self.answer(200, {})
        self.answer(404, {"error": "NotFound"})

    def do_DELETE(self):
        parts = urlsplit(self.path).path.strip("/").split("/")
        if parts[:2] != ["api", "rooms"] or len(parts) != 3:
            return self.answer(404, {"error": "NotFound"})
        if self.room(parts[2]) is not None:
            del rooms[parts[2]]
            self.answer(200, {})

    def open(self):
        """Opens a room; with a sign-in's id_token its account is the room's host."""
        bearer = self.headers.get("Authorization", "")
        claims = claims_of(bearer.removeprefix("Bearer ")) if bearer else None
        if bearer and (claims is None or not str(claims.get("sub", "")).startswith("did:")):
            return self.answer(401, {"error": "BadToken"})
        code = "".join(secrets.choice(CODE_LETTERS) for _ in range(6))
        room = {"token": secrets.token_urlsafe(24), "host": None, "members": [], "answers": [], "ranks": [],
                "games": [], "genres": {}, "corrections": [], "agent": "did:web:" + quote(self.headers["Host"])}
        answer = {"code": code, "token": room["token"]}
        if claims:
            host_id = "h" + hashlib.sha256(claims["sub"].encode()).hexdigest()[:10]
            name = (claims.get("preferred_username") or "Host").split(".")[0]
            room["host"] = host_id
            room["members"].append({"id": host_id, "name": name, "agreed": True, "did": claims["sub"],
                                    "key": "k" + host_id, "ranked": False})
            answer["host"] = {"id": host_id, "known": host_id in hosts}
            hosts.setdefault(host_id, []).append(code)
        rooms[code] = room
        self.answer(201, answer)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
