#!/usr/bin/env python3
# Stand-in for the IPTV panel named by a list's "dns" (Xtream-style content server): the
# player_api.php actions used by XtreamLiveClient, XtreamVodClient, XtreamSeriesClient and
# XtreamEpgClient, and the stream paths /live/{user}/{pass}/{id}.m3u8|.ts,
# /movie/{user}/{pass}/{id}.{ext} and /series/{user}/{pass}/{id}.{ext}.
# Every answer is computed from the request and panel_data.json. EPG programmes are given there as
# durations; each channel's list repeats back to back from the Unix epoch, so "now" always falls in
# one of them. Wrong credentials get HTTP 401 with {"user_info": {"auth": 0}}.
# At start it makes small test media with Debian's ffmpeg into stubs/.cache/ (reused when present).
# Usage: python3 stubs/iptv_panel_stub.py [port]   (default 8082, binds 127.0.0.1)
import base64
import json
import os
import re
import shutil
import subprocess
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CACHE = os.path.join(HERE, ".cache")
HLS_DIR = os.path.join(CACHE, "hls")
LIVE_TS = os.path.join(CACHE, "live.ts")
VOD_FILES = {"mp4": os.path.join(CACHE, "vod.mp4"), "mkv": os.path.join(CACHE, "vod.mkv")}
CONTENT_TYPES = {"ts": "video/mp2t", "m3u8": "application/vnd.apple.mpegurl",
                 "mp4": "video/mp4", "mkv": "video/x-matroska"}

with open(os.path.join(HERE, "panel_data.json"), encoding="utf-8") as data_file:
    DATA = json.load(data_file)


# ---- media made at start ----

def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-hide_banner", "-loglevel", "error", "-y", *args], check=True)


def make_media():
    """Live: 30 s of colour bars + 440 Hz as MPEG-TS and HLS. VOD: 60 s test pattern + 660 Hz as mp4 and mkv."""
    if shutil.which("ffmpeg") is None:
        sys.exit("ffmpeg not found: apt-get install -y ffmpeg")
    os.makedirs(CACHE, exist_ok=True)
    encode = ["-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "50",
              "-c:a", "aac", "-b:a", "96k", "-shortest"]
    if not os.path.exists(LIVE_TS):
        print("making live media...", flush=True)
        ffmpeg("-f", "lavfi", "-i", "smptebars=size=640x360:rate=25", "-f", "lavfi",
               "-i", "sine=frequency=440:sample_rate=44100", "-t", "30", *encode,
               "-f", "mpegts", LIVE_TS + ".part")
        os.replace(LIVE_TS + ".part", LIVE_TS)
    if not os.path.exists(os.path.join(HLS_DIR, "index.m3u8")):
        shutil.rmtree(HLS_DIR, ignore_errors=True)
        os.makedirs(HLS_DIR)
        ffmpeg("-i", LIVE_TS, "-c", "copy", "-f", "hls", "-hls_time", "4", "-hls_list_size", "0",
               "-hls_playlist_type", "vod", "-hls_segment_filename", os.path.join(HLS_DIR, "seg_%03d.ts"),
               os.path.join(HLS_DIR, "index.m3u8"))
    if not os.path.exists(VOD_FILES["mp4"]):
        print("making VOD media...", flush=True)
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-f", "lavfi",
               "-i", "sine=frequency=660:sample_rate=44100", "-t", "60", *encode,
               "-movflags", "+faststart", "-f", "mp4", VOD_FILES["mp4"] + ".part")
        os.replace(VOD_FILES["mp4"] + ".part", VOD_FILES["mp4"])
    if not os.path.exists(VOD_FILES["mkv"]):
        ffmpeg("-i", VOD_FILES["mp4"], "-c", "copy", "-f", "matroska", VOD_FILES["mkv"] + ".part")
        os.replace(VOD_FILES["mkv"] + ".part", VOD_FILES["mkv"])


# ---- player_api.php answers ----

def account_ok(username, password):
    return any(a["username"] == username and a["password"] == password for a in DATA["accounts"])


def find(items, item_id):
    return next((item for item in items if str(item["id"]) == item_id), None)


def in_category(items, params):
    category_id = params.get("category_id", "")
    return [(num, item) for num, item in enumerate(items, 1) if not category_id or item["category"] == category_id]


def categories(key):
    return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in DATA[key]]


def live_streams(params):
    return [{"num": num, "name": ch["name"], "stream_type": "live", "stream_id": ch["id"], "stream_icon": "",
             "epg_channel_id": f"ch{ch['id']}", "category_id": ch["category"]}
            for num, ch in in_category(DATA["channels"], params)]


def vod_streams(params):
    return [{"num": num, "name": m["name"], "stream_type": "movie", "stream_id": m["id"], "stream_icon": "",
             "rating": str(m["rating"]), "rating_5based": round(m["rating"] / 2, 1), "added": str(m["added"]),
             "category_id": m["category"], "container_extension": m["ext"]}
            for num, m in in_category(DATA["movies"], params)]


def hms(minutes):
    return f"{minutes // 60:02d}:{minutes % 60:02d}:00"


def vod_info(params):
    m = find(DATA["movies"], params.get("vod_id", ""))
    if m is None:
        return []
    return {
        "info": {"name": m["name"], "plot": m["plot"], "cast": m["cast"], "director": m["director"],
                 "genre": m["genre"], "releasedate": m["released"], "duration_secs": m["minutes"] * 60,
                 "duration": hms(m["minutes"]), "rating": str(m["rating"]), "age_rating": m["age"],
                 "container_extension": m["ext"]},
        "movie_data": {"stream_id": m["id"], "name": m["name"], "added": str(m["added"]),
                       "category_id": m["category"], "container_extension": m["ext"]},
    }


def series_list(params):
    return [{"num": num, "name": s["name"], "series_id": s["id"], "cover": "", "plot": s["plot"],
             "genre": s["genre"], "releaseDate": s["released"], "last_modified": str(s["last_modified"]),
             "rating": str(s["rating"]), "rating_5based": round(s["rating"] / 2, 1), "category_id": s["category"]}
            for num, s in in_category(DATA["series"], params)]


def series_info(params):
    s = find(DATA["series"], params.get("series_id", ""))
    if s is None:
        return []
    episodes = {}
    for season in s["seasons"]:
        episodes[str(season["number"])] = [
            {"id": str(ep["id"]), "episode_num": num, "title": ep["title"], "container_extension": s["ext"],
             "season": season["number"],
             "info": {"duration_secs": s["episode_minutes"] * 60, "duration": hms(s["episode_minutes"]),
                      "plot": f"{s['name']}, temporada {season['number']}, episódio {num}.",
                      "rating": str(s["rating"]), "release_date": season["air_date"]}}
            for num, ep in enumerate(season["episodes"], 1)]
    return {
        "seasons": [{"season_number": season["number"], "name": f"Temporada {season['number']}",
                     "episode_count": len(season["episodes"]), "air_date": season["air_date"]}
                    for season in s["seasons"]],
        "info": {"name": s["name"], "plot": s["plot"], "genre": s["genre"], "releaseDate": s["released"],
                 "rating": str(s["rating"]), "last_modified": str(s["last_modified"]), "category_id": s["category"]},
        "episodes": episodes,
    }


def short_epg(params):
    channel = find(DATA["channels"], params.get("stream_id", ""))
    programmes = DATA["epg"].get(channel.get("epg", ""), []) if channel else []
    if not programmes:
        return {"epg_listings": []}
    limit = int(params["limit"]) if params.get("limit", "").isdigit() else 4
    now = int(time.time())
    cycle = sum(p["minutes"] for p in programmes) * 60
    start, index = now - now % cycle, 0
    # Walk from the start of the current cycle to the programme playing now.
    while start + programmes[index]["minutes"] * 60 <= now:
        start += programmes[index]["minutes"] * 60
        index = (index + 1) % len(programmes)
    listings = []
    for _ in range(max(limit, 1)):
        p = programmes[index]
        stop = start + p["minutes"] * 60
        listings.append({
            "id": f"{channel['id']}{start}", "epg_id": f"{channel['id']}", "lang": "pt",
            "title": base64.b64encode(p["title"].encode("utf-8")).decode("ascii"),
            "description": base64.b64encode(p["description"].encode("utf-8")).decode("ascii"),
            "start": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(start)),
            "end": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(stop)),
            "channel_id": f"ch{channel['id']}", "start_timestamp": str(start), "stop_timestamp": str(stop)})
        start, index = stop, (index + 1) % len(programmes)
    return {"epg_listings": listings}


ACTIONS = {
    "get_live_categories": lambda params: categories("live_categories"),
    "get_live_streams": live_streams,
    "get_vod_categories": lambda params: categories("vod_categories"),
    "get_vod_streams": vod_streams,
    "get_vod_info": vod_info,
    "get_series_categories": lambda params: categories("series_categories"),
    "get_series": series_list,
    "get_series_info": series_info,
    "get_short_epg": short_epg,
}


# ---- stream paths ----

def episode_exists(episode_id):
    return any(str(ep["id"]) == episode_id
               for s in DATA["series"] for season in s["seasons"] for ep in season["episodes"])


def stream_file(kind, name):
    """File for /{kind}/{user}/{pass}/{name}, or None when the panel has no such stream."""
    stem, _, ext = name.rpartition(".")
    if kind == "live":
        if re.fullmatch(r"seg_\d{3}", stem) and ext == "ts":
            return os.path.join(HLS_DIR, name)  # HLS segments named relative to the playlist URL
        channel = find(DATA["channels"], stem)
        if channel is None or ext not in ("m3u8", "ts") or (ext == "m3u8" and not channel.get("hls", True)):
            return None
        return os.path.join(HLS_DIR, "index.m3u8") if ext == "m3u8" else LIVE_TS
    if ext not in VOD_FILES:
        return None
    if kind == "movie" and find(DATA["movies"], stem) is not None:
        return VOD_FILES[ext]
    if kind == "series" and episode_exists(stem):
        return VOD_FILES[ext]
    return None


class PanelHandler(BaseHTTPRequestHandler):
    def send_body(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, code, value):
        self.send_body(code, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/player_api.php":
            params = {key: values[0] for key, values in parse_qs(url.query).items()}
            if not account_ok(params.get("username"), params.get("password")):
                self.send_json(401, {"user_info": {"auth": 0}})
                return
            action = ACTIONS.get(params.get("action", ""))
            self.send_json(200, action(params) if action else [])
            return
        parts = [unquote(part) for part in url.path.split("/")[1:]]
        if len(parts) != 4 or parts[0] not in ("live", "movie", "series"):
            self.send_body(404, b"not found", "text/plain")
        elif not account_ok(parts[1], parts[2]):
            self.send_body(401, b"unauthorized", "text/plain")
        else:
            path = stream_file(parts[0], parts[3])
            if path is None or not os.path.isfile(path):
                self.send_body(404, b"not found", "text/plain")
            else:
                self.send_file(path)

    do_HEAD = do_GET

    def send_file(self, path):
        size = os.path.getsize(path)
        first, last = 0, size - 1
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if match and match.group(1):
            first = int(match.group(1))
            last = min(int(match.group(2)), size - 1) if match.group(2) else size - 1
        elif match and match.group(2):
            first = max(size - int(match.group(2)), 0)
        if match and (first > last or first >= size):
            self.send_response(416)
            self.send_header("Content-Range", f"bytes */{size}")
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        self.send_response(206 if match else 200)
        self.send_header("Content-Type", CONTENT_TYPES[path.rpartition(".")[2]])
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(last - first + 1))
        if match:
            self.send_header("Content-Range", f"bytes {first}-{last}/{size}")
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(path, "rb") as media:
            media.seek(first)
            remaining = last - first + 1
            try:
                while remaining > 0:
                    chunk = media.read(min(65536, remaining))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    remaining -= len(chunk)
            except (BrokenPipeError, ConnectionResetError):
                pass  # the player closed the connection, e.g. to seek


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8082
    make_media()
    server = ThreadingHTTPServer(("127.0.0.1", port), PanelHandler)
    print(f"IPTV panel stand-in on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
