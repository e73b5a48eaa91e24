#!/usr/bin/env python3
"""Stand-in for the music API (tracks, albums, charts, playlists, covers and previews), on this machine only.

It answers the calls that at.tessera.buzzr.music.DeezerSource and ui/Cover.kt make, from the small
catalogue below. Previews are short WAV files it generates from each track's id (a tone with a beat);
their links carry an expiry an hour after they were handed out. Covers are one-colour PNGs. An unknown
id is answered as the real API does: HTTP 200 with an `error` object.

    python3 stubs/music.py PORT
"""
import io
import json
import math
import struct
import sys
import time
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Albums: id -> (title, genre id). Genre ids as the app's Genres know them: 132 pop, 152 rock, 116 rap.
ALBUMS = {
    501: ("Sommerlicht", 132), 502: ("Neonherz", 132), 503: ("Stromausfall", 152),
    504: ("Betonblumen", 116), 505: ("Die Reise zum Mond", 132), 506: ("Drachenherz", 152),
    507: ("Funkenflug", 132),
}
# Tracks: id -> (title, artist, album, popularity, guests). The first two are the practice round's.
TRACKS = {
    3580188661: ("Erste Runde (feat. Lea Sand)", "Max Ufer", 507, 720000, ["Lea Sand"]),
    884025: ("Zweite Chance", "Die Lotsen", 503, 610000, []),
    1001: ("Himmelblau", "Lea Sand", 501, 900000, []),
    1002: ("Tanz mit mir", "Jonas Feld", 501, 850000, ["Mira"]),
    1003: ("Leuchtturm", "Mira", 502, 800000, []),
    1004: ("Kopf hoch", "Jonas Feld", 502, 760000, []),
    1005: ("Nachtzug", "Die Lotsen", 503, 700000, []),
    1006: ("Laut und klar", "Kantenbruch", 503, 650000, []),
    1007: ("Asphalt", "MC Kiesel", 504, 640000, ["Tala"]),
    1008: ("Hinterhof", "Tala", 504, 600000, []),
    1009: ("Zuckerwatte", "Mira", 501, 580000, []),
    1010: ("Gewitter", "Kantenbruch", 506, 560000, []),
    1011: ("Der Mond lacht", "Kinderchor Mondschein", 505, 540000, []),
    1012: ("Drachenflug", "Orchester Weitblick", 506, 520000, []),
    1013: ("Sternenstaub", "Lea Sand", 505, 500000, []),
    1014: ("Straßenlied", "MC Kiesel", 504, 480000, []),
    1015: ("Feuerwerk", "Max Ufer", 507, 460000, []),
    1016: ("Wellenreiter", "Die Lotsen", 502, 440000, []),
}
PLAYLISTS = {
    1: [1001, 1002, 1003, 1005, 1007, 1009, 1015, 1016, 1004, 1006, 1008, 1010,
        1011, 1012, 1013, 1014, 3580188661, 884025],            # Hits, die jeder kennt
    2: [1011, 1012, 1013, 1010, 1003, 1015],                    # Filmhits
}
RATE = 8000
SECONDS = 30


def no_data():
    return {"error": {"type": "DataException", "message": "no data", "code": 800}}


def chart(genre):
    """The tracks of a genre (0: all of them), most popular first."""
    ids = [t for t in TRACKS if genre == 0 or ALBUMS[TRACKS[t][2]][1] == genre]
    return sorted(ids, key=lambda t: -TRACKS[t][3])


def preview(track_id):
    """A tone at the track's own pitch with a click on every beat of its own tempo."""
    beat = 60.0 / (90 + track_id % 50)
    pitch = 220.0 * 2 ** ((track_id % 12) / 12)
    frames = bytearray()
    for n in range(RATE * SECONDS):
        t = n / RATE
        since = t % beat
        value = 0.3 * math.sin(2 * math.pi * pitch * t) + (0.6 * math.exp(-since * 40) if since < 0.1 else 0)
        frames += struct.pack("<h", int(max(-1, min(1, value)) * 32000))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(bytes(frames))
    return out.getvalue()


def png(colour, size=64):
    row = b"\x00" + bytes(colour) * size
    chunk = lambda kind, data: (struct.pack(">I", len(data)) + kind + data
                                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers["Host"]

    def album(self, album_id):
        title, genre = ALBUMS[album_id]
        return {"id": album_id, "title": title, "genre_id": genre,
                "cover_medium": f"{self.base()}/album/{album_id}/image?size=medium",
                "cover_big": f"{self.base()}/album/{album_id}/image?size=big"}

    def track(self, track_id, position=None):
        title, artist, album_id, rank, guests = TRACKS[track_id]
        expires = int(time.time()) + 3600
        found = {"id": track_id, "title": title, "title_short": title, "rank": rank,
                 "preview": f"{self.base()}/preview/{track_id}.wav?hdnea=exp={expires}",
                 "artist": {"name": artist}, "album": self.album(album_id),
                 "contributors": [{"name": n, "role": "Main" if n == artist else "Featured"}
                                  for n in [artist] + guests]}
        if position is not None:
            found["position"] = position
        return found

    def send(self, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        try:
            number = int(parts[1].split(".")[0]) if len(parts) > 1 else None
        except ValueError:
            return self.send(no_data())
        if parts[0] == "track" and len(parts) == 2:
            return self.send(self.track(number) if number in TRACKS else no_data())
        if parts[0] == "album" and number in ALBUMS:
            if parts[2:] == ["image"]:
                return self.send(png([(number * 53) % 256, (number * 97) % 256, (number * 193) % 256]), "image/png")
            return self.send(self.album(number))
        if parts[0] == "preview" and number in TRACKS:
            return self.send(preview(number), "audio/wav")
        if parts[0] in ("chart", "playlist") and parts[2:] == ["tracks"]:
            ids = (chart(number) or None) if parts[0] == "chart" else PLAYLISTS.get(number)
            if ids is None:
                return self.send(no_data())
            start, limit = int(query.get("index", 0)), int(query.get("limit", 25))
            page = [self.track(t, start + i + 1 if parts[0] == "chart" else None)
                    for i, t in enumerate(ids[start:start + limit])]
            return self.send({"data": page, "total": len(ids)})
        self.send(no_data())

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
