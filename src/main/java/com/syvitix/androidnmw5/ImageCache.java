/*
 * Looks an image up first in an in-memory LRU of decoded bitmaps, then in a file under the cache's
 * images dir named by the URL's md5. Only when both miss does it download the image to that file,
 * decode it and put the bitmap in memory. Downloads write to a ".part" file and rename it on
 * success, so in this code only a finished download gets the final name. While a download runs,
 * the caller's RequestWrapper holds the connection so another thread can abort it. An abort makes
 * the copy fail, and the part file is then deleted.
 */
package com.syvitix.androidnmw5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;


/**
 * Images by URL: decoded bitmaps in memory, downloaded files on disk under the cache dir.
 */
public class ImageCache {

	/** Holds the running download, so that another thread can abort it. */
	public static class RequestWrapper {
		public Request request;
	}

	public static class Request {
		private final HttpURLConnection conn;
		Request(HttpURLConnection conn) {
			this.conn = conn;
		}
		public void abort() {
			conn.disconnect();
		}
	}

	public static interface ProgressCallback {
		public void onProgressChanged(int done, int total);
	}

	/**
	 * Sizes are counted in bytes of pixel data, so the cache holds about 8 MB of bitmaps and
	 * evicts the least recently used ones beyond that.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private static File file(String url) {
		File dir = new File(VKApplication.context.getCacheDir(), "images");
		// Called on every lookup, so the dir is recreated if the cache dir was emptied.
		dir.mkdirs();
		return new File(dir, APIRequest.md5(url));
	}

	public static boolean isInCache(String url) {
		// A file on disk counts as cached even before it is decoded, and its decode can still
		// fail.
		return url != null && (memory.get(url) != null || file(url).exists());
	}

	/** The image from memory or disk, else downloaded on this thread; null on failure. */
	public static Bitmap get(String url) {
		return get(url, new RequestWrapper(), null);
	}

	public static Bitmap get(String url, RequestWrapper wrapper, ProgressCallback progress) {
		if (url == null) {
			return null;
		}
		Bitmap bmp = memory.get(url);
		if (bmp != null) {
			return bmp;
		}
		File f = file(url);
		// A file that already exists is used without downloading it again.
		if (!f.exists() && !download(url, f, wrapper, progress)) {
			return null;
		}
		// decodeFile returns null for a file that is not a decodable image. In that case nothing
		// goes into memory, the file is left on disk, and null is returned.
		bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (bmp != null) {
			memory.put(url, bmp);
		}
		return bmp;
	}

	/** Copies the image to path, downloading it first when needed. */
	public static void save(String url, String path) {
		File f = file(url);
		if (!f.exists() && !download(url, f, new RequestWrapper(), null)) {
			return;
		}
		try {
			copy(new FileInputStream(f), new FileOutputStream(path), -1, null);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	/** Drops the decoded bitmaps; the files stay. */
	public static void clearTopLevel() {
		memory.evictAll();
	}

	private static boolean download(String url, File f, RequestWrapper wrapper, ProgressCallback progress) {
		File tmp = new File(f.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			wrapper.request = new Request(conn);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any other status returns false without writing a file.
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return false;
			}
			// getContentLength is -1 when the server sends no length, and that -1 reaches the
			// progress callback as total.
			copy(conn.getInputStream(), new FileOutputStream(tmp), conn.getContentLength(), progress);
			return tmp.renameTo(f);
		} catch (Exception x) {
			Log.w("vk", "image download failed: " + url, x);
			tmp.delete();
			return false;
		} finally {
			// Cleared on every exit, so the wrapper holds a request only while its download runs.
			wrapper.request = null;
		}
	}

	private static void copy(InputStream in, OutputStream out, int total, ProgressCallback progress) throws Exception {
		try {
			byte[] buf = new byte[8192];
			int n, done = 0;
			// The loop ends when read returns -1 at end of stream. The finally block closes both
			// streams even when a read or write throws.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				if (progress != null) {
					progress.onProgressChanged(done, total);
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
