#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources from the text sources here.

    python3 res/build.py

- strings.txt -> resources.bin: int count, int data length, then count+1 int offsets (counted
  from the end of the offset table) followed by the resources (Main_2.openResource). A string is
  its UTF-8 bytes; a string array is a short count, then a short byte length and the UTF-8 bytes
  of each entry (Main_2.readStringArray).
- levels.txt -> lvl/N.bin, laid out as TileMap.readLevel reads it; the online maps (N >= 100)
  also get lvl/N-guest.bin, the map as the joining player sees it (its units are team 0 there).
- img/*.png: blank placeholders, one colour each, sized so the sheets divide by the columns and
  rows MapRenderer passes to TileSheet. snd/*.mid: minimal valid MIDI files.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def read_strings():
    res = {}
    for line in open(os.path.join(HERE, "strings.txt"), encoding="utf-8"):
        line = line.rstrip("\n")
        if not line.strip() or line.startswith("#"):
            continue
        key, text = line.split(": ", 1) if ": " in line else (line.rstrip(":"), "")
        if key.endswith("[]"):
            res[int(key[:-2])] = [t.strip() for t in text.split(" | ")]
        else:
            res[int(key)] = text
    return res


def pack_resource(value):
    if isinstance(value, list):
        out = struct.pack(">h", len(value))
        for entry in value:
            data = entry.encode("utf-8")
            out += struct.pack(">h", len(data)) + data
        return out
    return value.encode("utf-8")


def write_resources(res):
    count = max(res) + 1
    blobs = [pack_resource(res.get(i, "")) for i in range(count)]
    offsets, pos = [], 0
    for blob in blobs:
        offsets.append(pos)
        pos += len(blob)
    offsets.append(pos)
    data = b"".join(struct.pack(">i", o) for o in offsets) + b"".join(blobs)
    with open(os.path.join(OUT, "resources.bin"), "wb") as f:
        f.write(struct.pack(">ii", count, len(data)) + data)


# ---- levels ----------------------------------------------------------------------------------
# unit keys: team, hidden, name (string id), sprite (icon row), level (strength), defence, sight
# (attackRange), value (targetValue), order (none | approach:TEAM | weakest:TEAM), plan (Command2
# duration). weapon keys: flag, name, title, rank (0 area), power, movecost (range), damage
# (level), reach (cost). item keys: flag, name, text (string array id), rank (1 heals), heal.

def fields(words):
    return dict(w.split("=", 1) for w in words)


def base(col, row, ident, flag, serial):
    return struct.pack(">bbhbi", col, row, ident, flag, serial)


def weapon(ident, k, col=-1, row=-1):
    return (b"\x04" + base(col, row, ident, int(k["flag"]), int(k["name"]))
            + struct.pack(">bibbhb", int(k["rank"]), int(k["title"]), int(k["power"]),
                          int(k["movecost"]), int(k["damage"]), int(k["reach"])))


def item(ident, k, col=-1, row=-1):
    return (b"\x02" + base(col, row, ident, int(k["flag"]), int(k["name"]))
            + struct.pack(">hbi", int(k["heal"]), int(k["rank"]), int(k["text"])))


def order(k):
    kind, _, arg = k.get("order", "none").partition(":")
    duration = struct.pack(">i", int(k.get("plan", 0)))
    if kind == "approach":
        return struct.pack(">bb", 3, int(arg)) + duration
    if kind == "weakest":
        return struct.pack(">bb", 4, int(arg)) + duration
    return b"\x00" + duration


def shorts(values):
    return struct.pack(">h", len(values)) + b"".join(struct.pack(">h", v) for v in values)


def level_bytes(lv, guest=False):
    """The level as TileMap.readLevel reads it. guest: an online map seen by the joining player,
    whose units are team 0 there; its victory needs the host's units down."""
    rows = lv["map"]
    tiles = [[36 if ch == "#" else 0 for ch in line] for line in rows]
    out = struct.pack(">bbhh", len(tiles), len(tiles[0]), len(tiles), len(tiles[0]))
    out += b"".join(struct.pack(">h", t) for line in tiles for t in line)
    out += struct.pack(">i", lv["briefing"])
    hosts = [u["id"] for u in lv["units"] if u["keys"]["team"] == "0"]
    out += struct.pack(">h", len(lv["triggers"]))
    for cmd, ident, k in lv["triggers"]:
        units = hosts if guest else [int(v) for v in k["units"].split(",")]
        if cmd == "win":  # type 1: load level `next` (127 ends the game)
            out += struct.pack(">hbib", ident, 1, -1, 2) + struct.pack(">hbh", -1, int(k["next"]), -1)
        else:  # type 2: show `msg` and end the game
            out += struct.pack(">hbib", ident, 2, int(k["msg"]), 2)
        out += b"\x01" + shorts(units)
    out += struct.pack(">h", len(lv["units"]))
    for u in lv["units"]:
        k = dict(u["keys"])
        if guest:
            k["team"] = "1" if k["team"] == "0" else "0"
            k["hidden"] = "1" if k["team"] == "0" else "0"
        out += base(u["col"], u["row"], u["id"], int(k.get("sprite", 0)), int(k["name"]))
        out += struct.pack(">bbb?bb", int(k["level"]), int(k["defence"]), int(k["sight"]),
                           k.get("hidden") == "1", int(k["team"]), int(k["value"]))
        out += struct.pack(">h", len(u["actions"])) + b"".join(u["actions"]) + order(k)
    out += struct.pack(">h", len(lv["ground"])) + b"".join(lv["ground"])
    return out


def read_levels():
    levels, lv, in_map = {}, None, False
    for line in open(os.path.join(HERE, "levels.txt"), encoding="utf-8"):
        words = line.split()
        if line.startswith("#"):
            continue
        if in_map:
            if words:
                lv["map"].append(words[0])
                continue
            in_map = False
        if not words:
            continue
        cmd, args = words[0], words[1:]
        if cmd == "level":
            lv = levels[int(args[0])] = {"map": [], "triggers": [], "units": [], "ground": []}
        elif cmd == "briefing":
            lv["briefing"] = int(args[0])
        elif cmd == "map":
            in_map = True
        elif cmd == "unit":
            col, row = map(int, args[1].split(","))
            lv["units"].append({"id": int(args[0]), "col": col, "row": row,
                                "keys": fields(args[2:]), "actions": []})
        elif cmd in ("weapon", "item"):
            make = weapon if cmd == "weapon" else item
            lv["units"][-1]["actions"].append(make(int(args[0]), fields(args[1:])))
        elif cmd == "ground":
            col, row = map(int, args[1].split(","))
            lv["ground"].append(item(int(args[0]), fields(args[2:]), col, row))
        elif cmd in ("win", "lose"):
            lv["triggers"].append((cmd, int(args[0]), fields(args[1:])))
        else:
            raise ValueError("unknown line: " + line)
    return levels


# ---- placeholders ----------------------------------------------------------------------------
# id: (width, height, colour, shape); shape "diamond" fills the cell diamonds of a 32x16 grid
IMAGES = {
    232: (32, 48, 0xFF3030, "frame"), 233: (32, 32, 0x507040, "diamond"),
    234: (32, 112, 0x905030, "diamond"), 235: (32, 320, 0x707070, "rect"),
    236: (32, 32, 0x408040, "diamond"), 237: (8, 8, 0x303060, "rect"),
    238: (192, 16, 0x606060, "rect"), 239: (32, 160, 0x806040, "rect"),
    240: (32, 160, 0x604080, "rect"), 241: (96, 16, 0xC0C0C0, "rect"),
    242: (32, 16, 0x3050A0, "diamond"), 243: (32, 32, 0x508050, "diamond"),
    244: (16, 96, 0x602020, "rect"), 245: (48, 8, 0xFFFF40, "rect"),
    246: (32, 16, 0x202020, "diamond"), 247: (120, 60, 0x3060C0, "rect"),
    248: (48, 16, 0x40C040, "rect"), 249: (32, 80, 0xE0E040, "frame"),
    250: (120, 60, 0xC06030, "rect"), 251: (64, 16, 0xFF8000, "frame"),
    252: (32, 32, 0x804020, "diamond"), 253: (64, 16, 0xFFFFFF, "rect"),
    254: (64, 128, 0x4060E0, "rect"), 255: (64, 80, 0xE0C0A0, "rect"),
    256: (192, 16, 0x6080A0, "rect"), 257: (32, 16, 0xA0A040, "rect"),
    258: (48, 16, 0xFF6000, "rect"), 259: (176, 220, 0x102030, "rect"),
    260: (16, 16, 0xC0C0C0, "rect"), 261: (48, 16, 0x00C0C0, "rect"),
    262: (120, 60, 0x800000, "rect"), 263: (120, 60, 0x008000, "rect"),
    264: (64, 16, 0xFF0000, "rect"), 265: (176, 30, 0x202040, "rect"),
    266: (32, 16, 0xF0F080, "rect"),
}


def inside(shape, x, y):
    if shape == "rect":
        return True
    d = abs(x % 32 - 15.5) / 16 + abs(y % 16 - 7.5) / 8
    return d <= 1 and (shape == "diamond" or d >= 0.75)


def png(w, h, colour, shape):
    rgb = bytes([colour >> 16, colour >> 8 & 255, colour & 255])
    raw = b"".join(b"\x00" + b"".join(rgb + (b"\xff" if inside(shape, x, y) else b"\x00")
                                      for x in range(w)) for y in range(h))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(note):
    track = bytes([0, 0x90, note, 64, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    for sub in ("img", "snd", "lvl"):
        os.makedirs(os.path.join(OUT, sub), exist_ok=True)
    write_resources(read_strings())
    for n, lv in read_levels().items():
        open(os.path.join(OUT, "lvl", "%d.bin" % n), "wb").write(level_bytes(lv))
        if n >= 100:  # online maps: the server sends the guest this view
            open(os.path.join(OUT, "lvl", "%d-guest.bin" % n), "wb").write(level_bytes(lv, True))
    for ident, spec in IMAGES.items():
        open(os.path.join(OUT, "img", "%d.png" % ident), "wb").write(png(*spec))
    for ident in range(280, 289):
        open(os.path.join(OUT, "snd", "%d.mid" % ident), "wb").write(midi(48 + ident - 280))


if __name__ == "__main__":
    main()
