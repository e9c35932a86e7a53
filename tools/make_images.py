#!/usr/bin/env python3
"""Write the game's blank placeholder art into src/main/resources/:

  d.bin       13 PNGs concatenated (intro image, logo, 8 narrow + 2 wide font sheets,
              book markers); byte lengths = ChessCanvas.introLengths
  s.bin       7 PNGs concatenated (title, backdrop, white/black pieces, 2 square
              markers, side-to-move indicator); byte lengths = ChessCanvas.spriteSizes
  cursor.png  14x14 board cursor

Every image is one flat colour at the size/frame count the drawing code expects.
Each PNG in d.bin / s.bin is padded to its exact length with a tEXt chunk, because
BitmapFont.loadImages reads a fixed number of bytes per image.

Rerun from the project root:  python3 tools/make_images.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def flat_png(width, height, rgb, size=None):
    """1-bit palette PNG of one colour; padded to `size` bytes if given."""
    row = b"\x00" + bytes((width + 7) // 8)          # filter 0, all pixels palette index 0
    head = (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb.to_bytes(3, "big"))
            + chunk(b"IDAT", zlib.compress(row * height, 9)))
    end = chunk(b"IEND", b"")
    if size is not None:
        pad = size - len(head) - len(end)
        assert pad >= 14, "image %dx%d too big for %d bytes" % (width, height, size)
        head += chunk(b"tEXt", b"c\x00" + b"x" * (pad - 14))
    png = head + end
    assert size is None or len(png) == size
    return png


# (width, height, colour, exact byte length)
D_BIN = [
    (100, 130, 0x808080, 1183),  # 0  intro-only sprite, 5 frames of 100x26
    (100, 26, 0xE0C060, 914),    # 1  logo (intro / loading screen)
    (158, 36, 0xFFFFFF, 710),    # 2  narrow font, image 0: normal text
    (158, 36, 0xE0E0E0, 710),    # 3  narrow font, image 1 (unused)
    (158, 36, 0xFFFFC0, 710),    # 4  narrow font, image 2: body text
    (158, 36, 0xA0A0A0, 710),    # 5  narrow font, image 3: disabled
    (158, 36, 0xC0FFC0, 483),    # 6  narrow font, image 4 (unused)
    (158, 36, 0xC0FFFF, 483),    # 7  narrow font, image 5: row under cursor
    (158, 36, 0xFFC0FF, 710),    # 8  narrow font, image 6 (unused)
    (158, 36, 0xFFD8A0, 483),    # 9  narrow font, image 7: "MENU" letters, move target
    (207, 42, 0xFFFFFF, 908),    # 10 wide font, image 0: titles, dialogs
    (207, 42, 0xC0C8FF, 908),    # 11 wide font, image 1: menu title off cursor
    (14, 28, 0xFF8000, 108),     # 12 opening-book markers, 4 frames of 14x7
]
S_BIN = [
    (130, 130, 0x3050A0, 7095),  # 0 title picture
    (130, 110, 0x101850, 1404),  # 1 backdrop, drawn centred at (65,75) -> covers y 20..129
    (14, 84, 0xD2B48C, 1447),    # 2 white pieces, 6 frames of 14x14
    (14, 84, 0x8B1010, 1454),    # 3 black pieces, 6 frames of 14x14
    (14, 14, 0x40A0FF, 108),     # 4 square marker, hint mode 1 (legal targets)
    (14, 14, 0xFF6040, 108),     # 5 square marker, hint mode 2 (attacked pieces)
    (7, 28, 0xFFD700, 193),      # 6 side-to-move indicator, 2 frames of 7x14
]
CURSOR = (14, 14, 0x30D030)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-10s %6d bytes" % (name, len(data)))


os.makedirs(OUT, exist_ok=True)
d = b"".join(flat_png(*spec) for spec in D_BIN)
s = b"".join(flat_png(*spec) for spec in S_BIN)
assert len(d) == sum(spec[3] for spec in D_BIN) == 9020
assert len(s) == sum(spec[3] for spec in S_BIN) == 11809
write("d.bin", d)
write("s.bin", s)
write("cursor.png", flat_png(*CURSOR))
