#!/usr/bin/env python3
"""Write blank placeholder art, texts, maps, models and sounds for the game.

Everything goes into src/main/resources/ and is deterministic (same bytes on
every run). No resource contains words or letters: texts are glyph codes only
and glyph images are blank boxes. Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Map waypoints: (x, y, checkpoint); z is always 0. The AI drives through every waypoint, the
# player only through the checkpoints, so the plain waypoints bulge out between them.
WAYPOINTS = [
    (-2000, -4000, False), (2000, -4000, True), (5500, -5500, False),
    (4000, 0, True), (5500, 5500, False), (0, 4000, True),
    (-5500, 5500, False), (-4000, 0, True), (-5500, -5500, False),
    (-3000, -4000, True),
]

# Absolute byte offsets of the text chunks in mt3dtext_en.ftxt (ImageText(offset)).
TEXT_OFFSETS = [
    4, 26, 37, 51, 65, 82, 93, 104, 142, 155, 170, 180, 186, 200, 209, 217,
    226, 234, 244, 270, 290, 303, 317, 325, 334, 349, 354, 390, 407, 413, 423,
    429, 436, 555, 1441, 1894, 1905, 1928, 1943, 1950, 1957, 1966, 1978, 1989,
    2008, 2026, 2038, 2049, 2063, 2077, 2089, 2099, 2111, 2126, 2142, 2150,
    2160, 2167, 2202,
]
LAST_TEXT_LENGTH = 12
GLYPHS = "0123456789 '/"  # glyph code = index in this string

# Stored images: id -> (width, height).
IMAGES = {1: (64, 64), 2: (64, 64), 3: (64, 64), 4: (64, 64), 5: (64, 64), 6: (64, 64),
          21: (128, 128), 31: (128, 128), 100: (64, 64), 110: (64, 64),
          111: (26, 38), 112: (88, 44), 113: (128, 128), 115: (32, 16),
          116: (32, 32), 117: (32, 32), 118: (26, 26), 119: (26, 26),
          1234: (64, 64), 1667: (64, 64)}

MODELS = {"items.m3g": [1, 2, 3, 4], "podwozie_kola.m3g": [1, 2],
          "karoserie_tex.m3g": [1, 2, 3], "arrowfront.m3g": [1, 2],
          "mapobj.m3g": [1, 2], "assets.m3g": [1, 2, 3]}

SOUNDS = ["nitro", "switch", "accept", "go", "scratch", "sheep", "horn", "winner", "looser"]

GRID = 65  # map corners per side
IDAT_PIECE = 8192  # GameUtils.copyChunk keeps reading IDAT while length >= this


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG images

def crc(ctype, data):
    return struct.pack(">I", zlib.crc32(ctype + data) & 0xFFFFFFFF)


def png_parts(w, h, palette, alphas, border):
    """IHDR, PLTE, tRNS data and the zlib IDAT stream of an indexed image:
    index 0 inside, index 1 on the 1-pixel border (if border is set)."""
    rows = bytearray()
    for y in range(h):
        rows.append(0)  # filter type: none
        for x in range(w):
            edge = border and (x in (0, w - 1) or y in (0, h - 1))
            rows.append(1 if edge else 0)
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)
    plte = b"".join(bytes(rgb) for rgb in palette)
    return ihdr, plte, bytes(alphas), zlib.compress(bytes(rows), 9)


def full_png(w, h, palette, alphas, border):
    """A complete normal PNG file (signature ... IEND)."""
    ihdr, plte, trns, idat = png_parts(w, h, palette, alphas, border)
    out = b"\x89PNG\r\n\x1a\n"
    for ctype, data in ((b"IHDR", ihdr), (b"PLTE", plte), (b"tRNS", trns),
                        (b"IDAT", idat), (b"IEND", b"")):
        out += struct.pack(">I", len(data)) + ctype + data + crc(ctype, data)
    return out


def stored_image(image_id, w, h):
    """The stripped form GameUtils.buildResource turns back into a PNG:
    per chunk a short length, the data, then the CRC over type + data."""
    fill = ((image_id * 67 + 40) & 255, (image_id * 131 + 80) & 255, (image_id * 29 + 120) & 255)
    dark = tuple(c // 2 for c in fill)
    ihdr, plte, trns, idat = png_parts(w, h, [fill, dark], [255, 255], True)
    pieces = [idat[i:i + IDAT_PIECE] for i in range(0, len(idat), IDAT_PIECE)]
    if len(idat) % IDAT_PIECE == 0:
        pieces.append(b"")  # the loader stops only after a piece shorter than 8192
    chunks = [(b"IHDR", ihdr), (b"PLTE", plte), (b"tRNS", trns)]
    chunks += [(b"IDAT", p) for p in pieces]
    return b"".join(struct.pack(">H", len(d)) + d + crc(t, d) for t, d in chunks)


# ---------------------------------------------------------------- texts

def make_text():
    region = bytearray()
    for k, offset in enumerate(TEXT_OFFSETS):
        assert 4 + len(region) == offset, offset
        if k + 1 < len(TEXT_OFFSETS):
            length = TEXT_OFFSETS[k + 1] - offset - 2
        else:
            length = LAST_TEXT_LENGTH
        text = ((str(offset) + " ") * length)[:length]
        region += struct.pack(">H", length) + bytes(GLYPHS.index(c) for c in text)
    out = struct.pack(">i", len(region)) + region
    out += bytes([len(GLYPHS)]) + GLYPHS.encode("utf-16-be")
    for c in GLYPHS:
        if c == " ":
            png = full_png(4, 10, [(0, 0, 0), (128, 128, 128)], [0, 0], False)
        else:
            png = full_png(7, 11, [(0, 0, 0), (128, 128, 128)], [0, 255], True)
        out += struct.pack(">H", len(png)) + png
    return out


# ---------------------------------------------------------------- M3G models

def m3g_object(otype, data):
    return bytes([otype]) + struct.pack("<I", len(data)) + data


def m3g_section(objects):
    body = bytes([0]) + struct.pack("<II", 9 + len(objects) + 4, len(objects)) + objects
    return body + struct.pack("<I", zlib.adler32(body) & 0xFFFFFFFF)


def make_m3g(user_ids):
    meshes = b"".join(m3g_object(14, struct.pack("<III", uid, 0, 0)) for uid in user_ids)
    section2 = m3g_section(meshes)
    ident = bytes([0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A])
    header_len = len(m3g_section(m3g_object(0, bytes(3 + 8 + 1))))
    size = len(ident) + header_len + len(section2)
    header = bytes([1, 0, 0]) + struct.pack("<II", size, size) + b"\x00"
    out = ident + m3g_section(m3g_object(0, header)) + section2
    assert len(out) == size
    return out


# ---------------------------------------------------------------- maps

def java_string(s):
    return struct.pack(">h", len(s)) + s.encode("utf-16-be")


def make_map():
    corners = [(i, j) for i in range(GRID) for j in range(GRID)]
    texture = full_png(8, 8, [(160, 160, 160)], [255], False)
    out = struct.pack(">hh", GRID, GRID)
    out += java_string("/1") + struct.pack(">hh", 32, 32) + bytes(4)  # atlas = image 1667
    out += struct.pack(">i", len(texture)) + texture
    out += b"".join(struct.pack(">hbb", 0, (i + j) % 4, 0) for i, j in corners)
    out += java_string("mapobj.m3g")
    out += b"".join(struct.pack(">hbb", 0, 0 if i % 16 == 8 and j % 16 == 8 else -1, 0)
                    for i, j in corners)
    # solid: the walls round the edge; deadly: a patch in the middle that wrecks a car
    out += b"".join(struct.pack(">??", i <= 1 or i >= GRID - 3 or j <= 1 or j >= GRID - 3,
                                30 <= i <= 33 and 30 <= j <= 33) for i, j in corners)
    out += struct.pack(">h", len(WAYPOINTS))
    out += b"".join(struct.pack(">hhh?", x, y, 0, cp) for x, y, cp in WAYPOINTS)
    return out


# ---------------------------------------------------------------- sounds

def make_midi():
    tempo = b"\x00\xFF\x51\x03\x07\xA1\x20"  # delta 0, set tempo 500000 us/quarter
    end = b"\x60\xFF\x2F\x00"  # delta 96, end of track
    track = tempo + end
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("mt3dtext_en.ftxt", make_text())
    for image_id, (w, h) in IMAGES.items():
        write(str(image_id), stored_image(image_id, w, h))
    for name, user_ids in MODELS.items():
        write(name, make_m3g(user_ids))
    level_map = make_map()
    for level in range(7):
        write("map0%d.map" % level, level_map)
    write("menu.mid", make_midi())
    for name in SOUNDS:
        write(name + ".amr", b"#!AMR\n" + b"\x7C" * 10)


if __name__ == "__main__":
    main()
