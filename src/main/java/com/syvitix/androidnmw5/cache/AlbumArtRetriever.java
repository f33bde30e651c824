/*
 * Finds, stores and serves track covers taken from the ID3 tag of a fully cached audio file. Both
 * public calls run on one shared single-thread worker, and extract is also synchronized, so
 * extracting and decoding never overlap. load checks an in-memory LRU of decoded bitmaps keyed
 * "oid_aid_size", then the stored cover file, extracting it first if needed, and decodes it
 * downsampled to the size asked for. AudioCache calls saveCoversFromFile once a download is kept,
 * and a broadcast goes out only when a new cover was written.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.VKApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Track covers, taken from the picture in the ID3 tag of the cached file (ID3Parser). A cover,
 * once taken, is kept as the file "oid_aid" in the covers folder ("oid_aid.none" when the tag has
 * none), and announced with ALBUM_ART_AVAILABLE {aid, oid}.
 */
public class AlbumArtRetriever {
	public static final String ACTION_ALBUM_ART_AVAILABLE="com.syvitix.androidnmw5.ALBUM_ART_AVAILABLE";

	/** The longest side, in dp, for each size: 0 the player's cover, 1 the panel's, 2 a background. */
	private static final int[] SIZES={320, 48, 64};

	public static interface ImageLoadCallback{
		public void onImageLoaded(Bitmap bmp, int oid, int aid);
		public void notAvailable(int oid, int aid);
	}

	/**
	 * With one thread, callbacks come back in request order and never on the caller's thread.
	 */
	private static final ExecutorService worker=Executors.newSingleThreadExecutor();
	/**
	 * The cache is bounded by the bitmaps' byte counts, 4 MiB in all, not by the number of
	 * entries.
	 */
	private static final LruCache<String, Bitmap> memory=new LruCache<String, Bitmap>(4*1024*1024){
		@Override
		protected int sizeOf(String key, Bitmap value){
			return value.getByteCount();
		}
	};

	/** Calls back on a worker thread with the cover of the track at that size, or notAvailable. */
	public static void getCoverImage(final int aid, final int oid, final int size, final ImageLoadCallback callback){
		worker.execute(new Runnable(){
			public void run(){
				Bitmap bmp=null;
				try{
					bmp=load(oid, aid, size);
				}catch(Throwable x){
					Log.w("vk", x);
				}
				if(bmp!=null)
					callback.onImageLoaded(bmp, oid, aid);
				else
					callback.notAvailable(oid, aid);
			}
		});
	}

	/** Takes the cover out of the cached file of the track, then announces it. */
	public static void saveCoversFromFile(final int oid, final int aid){
		worker.execute(new Runnable(){
			public void run(){
				if(extract(oid, aid))
					announce(oid, aid);
			}
		});
	}

	private static Bitmap load(int oid, int aid, int size){
		String key=oid+"_"+aid+"_"+size;
		Bitmap bmp=memory.get(key);
		if(bmp!=null)
			return bmp;
		File f=coverFile(oid, aid);
		// A missing cover is extracted on demand. false (not cached, no tag picture, a .none
		// marker or a write error) means there is no cover.
		if(!f.exists() && !extract(oid, aid))
			return null;
		if(!f.exists())
			return null;
		BitmapFactory.Options opts=new BitmapFactory.Options();
		// A bounds-only decode reads the dimensions without allocating pixels, so the sample size
		// can be picked first.
		opts.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		// Out-of-range sizes are clamped to the nearest entry of SIZES.
		int max=Global.scale(SIZES[Math.max(0, Math.min(size, SIZES.length-1))]);
		int sample=1;
		// Doubles the sample while halving once more still keeps the longest side at or above max.
		// Example with max 320 pixels and a 1000-pixel cover: 1000/2=500 ≥ 320 gives 2, then
		// 1000/4=250 < 320 stops, so the bitmap decodes at 500 pixels.
		while(Math.max(opts.outWidth, opts.outHeight)/(sample*2)>=max)
			sample*=2;
		opts=new BitmapFactory.Options();
		opts.inSampleSize=sample;
		bmp=BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		if(bmp==null)
			return null;
		memory.put(key, bmp);
		return bmp;
	}

	/**
	 * Writes the tag's picture to the covers folder, unless done before; true when a new cover
	 * was written.
	 */
	private static synchronized boolean extract(int oid, int aid){
		File f=coverFile(oid, aid);
		File none=new File(f.getPath()+".none");
		// The .none marker keeps a tagless file from being parsed again on every request.
		if(f.exists() || none.exists() || !AudioCache.isCached(oid, aid))
			return false;
		byte[] tag=readTag(AudioCache.getFile(oid, aid));
		byte[] art=tag.length>0 ? new ID3Parser(tag).getAlbumArt() : null;
		try{
			FileOutputStream out=new FileOutputStream(art!=null ? f : none);
			if(art!=null)
				out.write(art);
			out.close();
		}catch(IOException x){
			Log.w("vk", x);
			return false;
		}
		// Drops the stale bitmaps of every size, so the next load reads the new file.
		for(int i=0;i<SIZES.length;i++)
			memory.remove(oid+"_"+aid+"_"+i);
		return art!=null;
	}

	private static void announce(int oid, int aid){
		Intent intent=new Intent(ACTION_ALBUM_ART_AVAILABLE);
		intent.putExtra("aid", aid);
		intent.putExtra("oid", oid);
		// Only receivers holding this permission get the broadcast.
		VKApplication.context.sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
	}

	private static File coverFile(int oid, int aid){
		File dir=new File(VKApplication.context.getCacheDir(), "covers");
		// Created on each call, so the folder reappears after the cache dir is cleared.
		dir.mkdirs();
		return new File(dir, oid+"_"+aid);
	}

	/** The ID3v2 tag at the start of the file, header included; empty when there is none. */
	static byte[] readTag(File file){
		try{
			RandomAccessFile f=new RandomAccessFile(file, "r");
			try{
				byte[] header=new byte[10];
				if(f.read(header)<10 || header[0]!='I' || header[1]!='D' || header[2]!='3')
					return new byte[0];
				// The tag size is synchsafe: seven bits per byte, with the 10-byte header not
				// counted. Example: bytes 0,0,2,1 give 2<<7|1 = 257, so 267 bytes are read.
				int size=((header[6]&0x7f)<<21)|((header[7]&0x7f)<<14)|((header[8]&0x7f)<<7)|(header[9]&0x7f);
				// Capped at the file length, so a size past the end of the file still reads what
				// is there instead of throwing.
				byte[] tag=new byte[(int)Math.min(10L+size, f.length())];
				f.seek(0);
				f.readFully(tag);
				return tag;
			}finally{
				f.close();
			}
		}catch(IOException x){
			Log.w("vk", x);
			return new byte[0];
		}
	}
}
