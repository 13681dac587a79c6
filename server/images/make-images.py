#!/usr/bin/env python3
# Writes the twelve placeholder month backgrounds: 64x32 PNGs, one solid colour each.
import struct, zlib, os

COLOURS = {
    "january": (0x1f, 0x4e, 0x79), "february": (0x8e, 0x44, 0xad), "march": (0x27, 0xae, 0x60),
    "april": (0x2e, 0xcc, 0x71), "may": (0xf1, 0xc4, 0x0f), "june": (0xe6, 0x7e, 0x22),
    "july": (0xe7, 0x4c, 0x3c), "august": (0xc0, 0x39, 0x2b), "september": (0xd3, 0x54, 0x00),
    "october": (0x7f, 0x8c, 0x8d), "november": (0x34, 0x49, 0x5e), "december": (0x16, 0xa0, 0x85),
}
W, H = 64, 32

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

for month, rgb in COLOURS.items():
    raw = b"".join(b"\x00" + bytes(rgb) * W for _ in range(H))  # filter 0 + RGB pixels per row
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), month + ".png"), "wb") as f:
        f.write(png)
