#!/usr/bin/env python3
"""Writes the app's placeholder drawables: small PNGs of one plain solid shape each.

Run from the project root: python3 tools/drawables.py. Each entry is name: (shape, size, colour),
shape being rect, oval or round (a rounded rectangle); colour is RRGGBBAA.
"""
import struct, zlib, os

DRAWABLES = {
	"left_shadow": ("rect", 8, "00000040"),
	"bottom_shadow": ("rect", 8, "00000040"),
	"transparent": ("rect", 4, "00000000"),
	"bg_actionbar": ("rect", 8, "4a76a8ff"),
	"bg_actionbar_black": ("rect", 8, "1b1b1bff"),
	"badge_head": ("round", 24, "ffffffff"),
	"badge_head_black": ("round", 24, "c8c8c8ff"),
	"user_placeholder": ("rect", 50, "c5d0dbff"),
	"user_placeholder_dark": ("rect", 50, "5b6573ff"),
	"ic_online": ("oval", 12, "8ac176ff"),
}


def png(w, h, pixels):
	raw = b"".join(b"\0" + bytes(row) for row in pixels)
	def chunk(tag, data):
		return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def inside(shape, x, y, n):
	c = (n - 1) / 2
	if shape == "oval":
		return (x - c) ** 2 + (y - c) ** 2 <= (n / 2) ** 2
	if shape == "round":
		r = n / 4
		dx = max(r - x, 0, x - (n - 1 - r))
		dy = max(r - y, 0, y - (n - 1 - r))
		return dx * dx + dy * dy <= r * r
	return True


def main():
	out = os.path.join("src", "main", "res", "drawable")
	os.makedirs(out, exist_ok=True)
	for name, (shape, n, colour) in DRAWABLES.items():
		rgba = bytes.fromhex(colour)
		rows = [[b for x in range(n) for b in (rgba if inside(shape, x, y, n) else b"\0\0\0\0")] for y in range(n)]
		with open(os.path.join(out, name + ".png"), "wb") as f:
			f.write(png(n, n, rows))


main()
