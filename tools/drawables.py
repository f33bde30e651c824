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
	# news: a post row, its buttons and the feed's placeholders
	"post_pressed": ("rect", 8, "5181b840"),
	"btn_post": ("round", 24, "eceff2ff"),
	"btn_post_act": ("round", 24, "5181b8ff"),
	"btn_post_pressed": ("round", 24, "00000026"),
	"btn_post_act_pressed": ("round", 24, "ffffff40"),
	"bg_panel_new_posts": ("rect", 8, "f2f6faff"),
	"group_placeholder": ("rect", 50, "b7c6d6ff"),
	"group_placeholder_dark": ("rect", 50, "49525eff"),
	"ic_post_friendsonly": ("oval", 12, "8fa1b3ff"),
	"ic_post_pinned": ("round", 12, "e0a030ff"),
	"ic_post_like": ("oval", 16, "9aa4aeff"),
	"ic_post_liked": ("oval", 16, "ffffffff"),
	"ic_post_repost": ("round", 16, "9aa4aeff"),
	"ic_post_reposted": ("round", 16, "ffffffff"),
	"ic_pull_arrow_white": ("oval", 24, "e6e6e6ff"),
	"p2r_progress_white_anim": ("oval", 28, "bebfc0ff"),
	"photo_loading": ("rect", 50, "e6e8ebff"),
	"progress_light": ("oval", 32, "bebfc0ff"),
	# audio: the player, the list's bar and rows, the notification, the widgets
	"bg_audio_player": ("rect", 8, "24303cff"),
	"bg_actionbar_black_transparent": ("rect", 8, "1b1b1b99"),
	"aplayer_cover_placeholder": ("rect", 64, "3a4756ff"),
	"audio_panel_placeholder": ("rect", 48, "4a5868ff"),
	"ic_ab_add": ("round", 32, "ffffffff"),
	"ic_ab_search": ("oval", 32, "ffffffff"),
	"ic_aplayer_play": ("oval", 48, "ffffffff"),
	"ic_aplayer_pause": ("round", 48, "f0a830ff"),
	"ic_aplayer_added": ("round", 32, "8ac176ff"),
	"ic_aplayer_cache_normal": ("oval", 32, "ffffff80"),
	"ic_aplayer_cache_active": ("oval", 32, "8ac176ff"),
	"ic_aplayer_repeat_normal": ("round", 28, "ffffff59"),
	"ic_aplayer_repeat_active": ("round", 28, "5aa0e6ff"),
	"ic_aplayer_shuffle_normal": ("oval", 28, "ffffff59"),
	"ic_aplayer_shuffle_active": ("oval", 28, "5aa0e6ff"),
	"ic_aplayer_broadcast_normal": ("rect", 24, "ffffff59"),
	"ic_aplayer_broadcast_active": ("rect", 24, "5aa0e6ff"),
	"ic_audio_panel_play": ("oval", 32, "ffffffff"),
	"ic_audio_panel_pause": ("round", 32, "f0a830ff"),
	"ic_audio_play": ("oval", 24, "5181b8ff"),
	"ic_audio_pause": ("oval", 24, "b0bac5ff"),
	"ic_stat_notify_play": ("oval", 24, "ffffffff"),
	# photos: the viewer's bar and buttons
	"bg_actionbar_grey_transparent": ("rect", 8, "2a2a2acc"),
	"ic_photoview_like": ("oval", 20, "ffffff99"),
	"ic_photoview_liked": ("oval", 20, "e64646ff"),
	"ic_photoview_comment": ("round", 20, "ffffff99"),
	"ic_photoview_tags": ("rect", 20, "ffffff99"),
	"photo_cell_pressed": ("rect", 8, "ffffff4d"),
	# uploads: the done notification
	"ic_stat_notify_ok": ("oval", 24, "ffffffff"),
	# feedback: the replies rows, their action icons and reply/like marks
	"bg_post_comments_top": ("rect", 8, "ffffffff"),
	"bg_post_comments_mid": ("rect", 8, "ffffffff"),
	"bg_post_comments_btm": ("rect", 8, "ffffffff"),
	"ic_replies_like": ("oval", 20, "e64646ff"),
	"ic_replies_retweet": ("round", 20, "5181b8ff"),
	"ic_replies_follow": ("oval", 20, "8ac176ff"),
	"ic_replies_plus": ("rect", 20, "f0a830ff"),
	"ic_replies_liked": ("oval", 14, "e64646ff"),
	"ic_replies_commented": ("round", 14, "5181b8ff"),
	"photo_loading_black": ("rect", 50, "2b2b2bff"),
	# friends: the check box of a row when picking several
	"checkbox_on": ("round", 24, "5181b8ff"),
	"checkbox_off": ("round", 24, "d3d9deff"),
	# video: the list's play mark, the player's play/pause and fit/fill buttons
	"ic_video_list_play": ("oval", 12, "ffffffe6"),
	"ic_video_play": ("oval", 40, "ffffffff"),
	"ic_video_pause": ("round", 40, "f0a830ff"),
	"ic_video_expand": ("rect", 32, "ffffffcc"),
	"ic_video_shrink": ("rect", 24, "5aa0e6ff"),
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
