/*
 * Takes a post's attachments and keeps only the thumbnails, in order. It gives each a size and
 * flags through setViewSize and setPaddingAfter, choosing one of four cases by the thumbnail count
 * and the first thumbnail's ratio. Other attachments are left untouched, and nothing happens when
 * there are no thumbnails. All padding flags are cleared first, so only the flags each case sets
 * stay set.
 */
package com.syvitix.androidnmw5;

import java.util.ArrayList;

/**
 * Lays out the thumbnails of a post (its photos, videos and albums, the ThumbAttachments in
 * their order) in a box of maxW by maxH pixels for the FlowLayout that shows them, by giving each
 * its view size, where its row ends (breakAfter), whether it joins the column beside the one
 * before it (floating), and a wider gap under the last row (paddingAfter). maxW must be the
 * width of that FlowLayout, and the gaps are the ones the views take: Global.scale(2).
 * - one: as large as fits at its own ratio;
 * - two: side by side at one height, or one over the other when both are wide;
 * - three or four with a tall first one: the first at the left, the others in a column beside it;
 * - else the first over the whole width, then the others as squares, three to a row.
 */
public class ZhukovLayout {

	public static void processThumbs(int maxW, int maxH, ArrayList<Attachment> atts) {
		ArrayList<ThumbAttachment> thumbs = new ArrayList<ThumbAttachment>();
		for (Attachment a : atts) {
			if (a instanceof ThumbAttachment) {
				thumbs.add((ThumbAttachment) a);
			}
		}
		int n = thumbs.size();
		if (n == 0) {
			return;
		}
		int gap = Global.scale(2);
		for (ThumbAttachment t : thumbs) {
			t.setPaddingAfter(false);
		}
		ThumbAttachment first = thumbs.get(0);
		float r0 = ratio(first);
		if (n == 1) {
			// Example: maxW 600, maxH 400 and ratio 1 give h 600, which is too tall, so h becomes
			// 400 and w becomes 400.
			float w = maxW, h = w / r0;
			if (h > maxH) {
				h = maxH;
				w = Math.min(maxW, (float) Math.floor(h * r0));
			}
			first.setViewSize(w, (float) Math.floor(h), true, false);
			first.setPaddingAfter(true);
			return;
		}
		if (n == 2) {
			ThumbAttachment second = thumbs.get(1);
			float r1 = ratio(second);
			if (r0 > 1.2f && r1 > 1.2f) {
				// Both wide: one over the other, each a row of its own.
				float h = (maxH - gap) / 2f;
				first.setViewSize(maxW, (float) Math.floor(Math.min(h, maxW / r0)), true, false);
				second.setViewSize(maxW, (float) Math.floor(Math.min(h, maxW / r1)), true, false);
			} else {
				// One height for both, so their widths fill the row.
				float h = Math.min(maxH, (maxW - gap) / (r0 + r1));
				float w0 = (float) Math.floor(h * r0);
				float w1 = Math.min((float) Math.floor(h * r1), maxW - gap - w0);
				first.setViewSize(w0, (float) Math.floor(h), false, false);
				second.setViewSize(w1, (float) Math.floor(h), true, false);
				first.setPaddingAfter(true);
			}
			second.setPaddingAfter(true);
			return;
		}
		if (n <= 4 && r0 < 1f) {
			// A tall first one at the left, the others stacked beside it at its height.
			int m = n - 1;
			float h = maxH;
			float w = (float) Math.floor(Math.min(h * r0, maxW * 0.66f));
			float colW = maxW - gap - w;
			float cellH = (float) Math.floor((h - gap * (m - 1)) / m);
			first.setViewSize(w, h, false, false);
			first.setPaddingAfter(true);
			for (int i = 1; i < n; i++) {
				// Every thumbnail in the column is marked floating, and only the last one ends the
				// row.
				thumbs.get(i).setViewSize(colW, cellH, i == n - 1, true);
			}
			thumbs.get(n - 1).setPaddingAfter(true);
			return;
		}
		// The first over the whole width, then rows of up to three squares.
		first.setViewSize(maxW, (float) Math.floor(Math.min(maxW / r0, maxH * 0.66f)), true, false);
		int rest = n - 1;
		// This is the index of the first thumbnail in the last row; only that row gets the wider
		// gap below it. Example: n = 6 gives 1 + 4 / 3 * 3 = 4, so rows start at 1 and 4, and
		// thumbnails 4 and 5 get the gap.
		int lastRowStart = 1 + (rest - 1) / 3 * 3;
		for (int i = 1; i < n; i += 3) {
			int k = Math.min(3, n - i);
			// With maxW 600 and gap 2, a full row gives squares of floor(596 / 3) = 198, while a
			// last row of two gives 299, so a shorter last row has larger squares.
			float side = (float) Math.floor((maxW - gap * (k - 1)) / (float) k);
			for (int j = 0; j < k; j++) {
				ThumbAttachment t = thumbs.get(i + j);
				t.setViewSize(side, side, j == k - 1, false);
				t.setPaddingAfter(i == lastRowStart);
			}
		}
	}

	/** Width over height; 1 for a thumbnail that does not know its size. */
	private static float ratio(ThumbAttachment t) {
		float r = t.getRatio();
		// A zero or negative ratio would turn the divisions above into infinite or negative sizes,
		// so it is treated as square.
		return r > 0 ? r : 1f;
	}
}
