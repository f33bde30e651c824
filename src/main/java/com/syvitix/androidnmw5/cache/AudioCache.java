/*
 * Keeps played tracks on the device and serves them to the player through a local HTTP proxy. The
 * index (Entry records keyed "oid_aid", mirrored by the cachedIDs set) is loaded lazily by load
 * for the current folder. saveIndex writes it back after each change, and the AudioCache class
 * lock guards all of it. Proxy threads call getDownload, which starts or reuses a Download thread
 * writing a .part file, and readers wait on that Download's own monitor for bytes. A completed
 * download is renamed, listed by add, trimmed to maxSize and handed to AlbumArtRetriever.
 * endPlayback, saveCurrent and deleteCurrent decide, from the player side, whether an unfinished
 * download goes on, is kept or is thrown away.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Context;
import android.util.Base64;

import com.syvitix.androidnmw5.AudioFile;
import com.syvitix.androidnmw5.AudioPlayerService;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.VKApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Played tracks kept on the device, so that a kept track plays offline. Each track is the file
 * "oid_aid" in getDir(), listed in an index (index.json: artist, title, duration, lyrics id and
 * the last play time); lyrics are "oid_aid.lyrics" beside it. Proxy, a local HTTP server, fetches
 * a track for the player from its URL and keeps it here as it goes.
 */
public class AudioCache {
	/** The proxy's port; AudioPlayerService builds its addresses with the same one. */
	public static final int PROXY_PORT=48329;

	/** The kept tracks as "oid_aid". */
	public static final Set<String> cachedIDs=Collections.synchronizedSet(new HashSet<String>());

	/** The cache's limit in bytes; past it, the least recently played tracks are dropped. */
	public static long maxSize=500L*1024*1024;

	/**
	 * Guarded by the class lock; its keys are "oid_aid", the same as in cachedIDs.
	 */
	private static final HashMap<String, Entry> index=new HashMap<String, Entry>();
	/**
	 * The folder the index was read from. When getDir returns another folder, as when external
	 * storage comes or goes, load reads again.
	 */
	private static File loadedDir;
	/**
	 * Downloads by key, running or just finished. An entry is removed when the player leaves an
	 * unkept track, or when a finished download is not current.
	 */
	private static final HashMap<String, Download> downloads=new HashMap<String, Download>();
	/** The download the proxy served last: the track being played through it. */
	private static Download current;

	/**
	 * One index record; played orders both eviction and the cached list.
	 */
	private static class Entry{
		int oid, aid, duration, lyricsID;
		String artist, title;
		long played;
	}

	public static File getDir(){
		File base=VKApplication.context.getExternalFilesDir(null);
		// Falls back to internal storage when external storage is not available.
		if(base==null)
			base=VKApplication.context.getFilesDir();
		File dir=new File(base, "cache/audio");
		dir.mkdirs();
		return dir;
	}

	/** The kept file of the track; it exists only while the track is cached. */
	public static File getFile(int oid, int aid){
		return new File(getDir(), oid+"_"+aid);
	}

	public static synchronized boolean isCached(int oid, int aid){
		load();
		// Both checks are needed: a listed track whose file was deleted elsewhere counts as not
		// cached.
		return cachedIDs.contains(oid+"_"+aid) && getFile(oid, aid).exists();
	}

	/** Loads the index unless it is loaded already. */
	public static void fillIDs(Context context){
		synchronized(AudioCache.class){
			load();
		}
	}

	/** Reads the index again, dropping the entries whose file is gone. */
	public static void refillIDs(Context context){
		synchronized(AudioCache.class){
			// Clearing loadedDir forces load to read index.json again.
			loadedDir=null;
			load();
			boolean changed=false;
			for(Iterator<Entry> i=index.values().iterator();i.hasNext();){
				Entry e=i.next();
				if(!getFile(e.oid, e.aid).exists()){
					i.remove();
					cachedIDs.remove(e.oid+"_"+e.aid);
					changed=true;
				}
			}
			if(changed)
				saveIndex();
		}
	}

	/** The kept tracks, the most recently played first. Their url is null. */
	public static ArrayList<AudioFile> getCachedList(Context context){
		ArrayList<Entry> entries;
		synchronized(AudioCache.class){
			load();
			entries=new ArrayList<Entry>(index.values());
		}
		// Sorted on a copy, after the class lock is released.
		Collections.sort(entries, new Comparator<Entry>(){
			@Override
			public int compare(Entry a, Entry b){
				return Long.compare(b.played, a.played);
			}
		});
		ArrayList<AudioFile> result=new ArrayList<AudioFile>();
		for(Entry e:entries){
			AudioFile f=new AudioFile(e.aid, e.oid, e.artist, e.title, e.duration, null);
			f.lyricsID=e.lyricsID;
			result.add(f);
		}
		return result;
	}

	/** Marks the track as played now, which keeps it longest. */
	public static synchronized void updatePlayTime(int oid, int aid){
		load();
		Entry e=index.get(oid+"_"+aid);
		if(e!=null){
			e.played=System.currentTimeMillis();
			saveIndex();
		}
	}

	/**
	 * The player has left the track. Its download, if not complete, goes on when the track is to
	 * be kept (saveCurrent), and is dropped otherwise.
	 */
	public static void endPlayback(int oid, int aid){
		Download d;
		synchronized(AudioCache.class){
			d=downloads.get(oid+"_"+aid);
			if(d==null)
				return;
			// Clearing current lets the Download's run remove itself from the map when it ends.
			if(current==d)
				current=null;
			// A kept download that is still running stays in the map and goes on; it removes
			// itself when done.
			if(d.keep && !d.isDone())
				return;
			downloads.remove(d.key);
		}
		// Cancelled outside the class lock; cancel takes the download's own lock and disconnects.
		d.cancel();
	}

	/**
	 * Whether to keep the track now playing. Kept, its download goes on to the end even when the
	 * player leaves it; when it is not played through the proxy, it is fetched in the background.
	 */
	public static void saveCurrent(boolean save){
		AudioFile f=getServiceFile();
		Download d;
		synchronized(AudioCache.class){
			d=current;
			// current may belong to an earlier track; in that case the download is looked up by
			// the player's track instead.
			if(f!=null && (d==null || d.oid!=f.oid || d.aid!=f.aid))
				d=downloads.get(f.oid+"_"+f.aid);
			// A track not played through the proxy has no download yet. One is started only when
			// saving, when there is a URL, and when the track is not cached already.
			if(f!=null && !isGoing(d) && save && f.url!=null && !isCached(f.oid, f.aid))
				d=startDownload(f.url, f.oid, f.aid);
			if(d==null)
				return;
			d.keep=save;
			// Undoes an earlier deleteCurrent, so the completed file is kept.
			if(save)
				d.dropped=false;
		}
	}

	/** Drops the track now playing from the cache, and its download from being kept. */
	public static void deleteCurrent(){
		AudioFile f=getServiceFile();
		int oid, aid;
		synchronized(AudioCache.class){
			if(f!=null){
				oid=f.oid;
				aid=f.aid;
			}else if(current!=null){
				oid=current.oid;
				aid=current.aid;
			}else{
				return;
			}
			Download d=downloads.get(oid+"_"+aid);
			if(d!=null){
				d.keep=false;
				// dropped makes a still-running download discard its file on completion instead of
				// listing the deleted track again.
				d.dropped=true;
			}
			delete(oid, aid);
		}
	}

	public static String getLyrics(int oid, int aid){
		File f=new File(getDir(), oid+"_"+aid+".lyrics");
		if(!f.exists())
			return null;
		try{
			// Read as UTF-8, the encoding saveLyrics writes.
			return new String(readAll(new FileInputStream(f)), "UTF-8");
		}catch(IOException x){
			Log.w("vk", x);
			return null;
		}
	}

	public static void saveLyrics(int oid, int aid, String text){
		// Null text writes nothing, so an existing lyrics file stays.
		if(text==null)
			return;
		try{
			FileOutputStream out=new FileOutputStream(new File(getDir(), oid+"_"+aid+".lyrics"));
			out.write(text.getBytes("UTF-8"));
			out.close();
		}catch(IOException x){
			Log.w("vk", x);
		}
	}

	private static AudioFile getServiceFile(){
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		return s!=null ? s.getCurrentFile() : null;
	}

	private static void delete(int oid, int aid){
		load();
		String key=oid+"_"+aid;
		index.remove(key);
		cachedIDs.remove(key);
		getFile(oid, aid).delete();
		// The lyrics go with the track.
		new File(getDir(), key+".lyrics").delete();
		saveIndex();
	}

	/** Reads the index of the current cache folder, unless it is the one read already. */
	private static void load(){
		File dir=getDir();
		// Repeat calls are cheap: the file is read only on the first call for each folder.
		if(dir.equals(loadedDir))
			return;
		loadedDir=dir;
		// Cleared before reading, so a missing or unreadable index.json leaves an empty listing
		// rather than the previous folder's entries.
		index.clear();
		cachedIDs.clear();
		File f=new File(dir, "index.json");
		if(!f.exists())
			return;
		try{
			JSONObject o=new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
			for(Iterator<String> keys=o.keys();keys.hasNext();){
				String key=keys.next();
				JSONObject j=o.getJSONObject(key);
				Entry e=new Entry();
				e.oid=j.getInt("oid");
				e.aid=j.getInt("aid");
				e.duration=j.optInt("duration");
				e.lyricsID=j.optInt("lyrics_id");
				e.artist=j.optString("artist");
				e.title=j.optString("title");
				e.played=j.optLong("played");
				index.put(key, e);
				cachedIDs.add(key);
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	private static void saveIndex(){
		try{
			JSONObject o=new JSONObject();
			for(Entry e:index.values()){
				JSONObject j=new JSONObject();
				j.put("oid", e.oid);
				j.put("aid", e.aid);
				j.put("duration", e.duration);
				j.put("lyrics_id", e.lyricsID);
				j.put("artist", e.artist);
				j.put("title", e.title);
				j.put("played", e.played);
				o.put(e.oid+"_"+e.aid, j);
			}
			// Written to a temporary file and then renamed, so a failure mid-write leaves the old
			// index.json in place.
			File tmp=new File(getDir(), "index.json.tmp");
			FileOutputStream out=new FileOutputStream(tmp);
			out.write(o.toString().getBytes("UTF-8"));
			out.close();
			tmp.renameTo(new File(getDir(), "index.json"));
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	/** Lists a completed download; the track's details come from the player or its ID3 tag. */
	private static void add(Download d){
		Entry e=new Entry();
		e.oid=d.oid;
		e.aid=d.aid;
		// d.file is set when the download was started for the player's track. Otherwise the
		// player's current track is used if it matches.
		AudioFile f=d.file;
		if(f==null){
			AudioFile cur=getServiceFile();
			if(cur!=null && cur.oid==d.oid && cur.aid==d.aid)
				f=cur;
		}
		if(f!=null){
			e.artist=f.artist;
			e.title=f.title;
			e.duration=f.duration;
			e.lyricsID=f.lyricsID;
		}else{
			// With neither, artist and title come from the file's own ID3 tag, and are empty when
			// it has none; duration and lyrics id stay 0.
			ID3Parser tag=new ID3Parser(AlbumArtRetriever.readTag(getFile(d.oid, d.aid)));
			e.artist=tag.getArtist()!=null ? tag.getArtist() : "";
			e.title=tag.getTitle()!=null ? tag.getTitle() : "";
		}
		e.played=System.currentTimeMillis();
		// Makes sure the index belongs to the current folder before adding. Download.run calls
		// this with the class lock held.
		load();
		index.put(d.key, e);
		cachedIDs.add(d.key);
		// The new track is exempt, so a track larger than maxSize is still kept.
		trim(d.key);
		saveIndex();
	}

	/** Drops the least recently played tracks, all but keep, while the cache is over maxSize. */
	private static void trim(String keep){
		long size=0;
		ArrayList<Entry> entries=new ArrayList<Entry>(index.values());
		// The total comes from the files on disk, not from the index.
		for(Entry e:entries)
			size+=getFile(e.oid, e.aid).length();
		Collections.sort(entries, new Comparator<Entry>(){
			@Override
			public int compare(Entry a, Entry b){
				return Long.compare(a.played, b.played);
			}
		});
		// Goes through the least recently played first. Example: with maxSize 500 MB, tracks of
		// 200, 200 and 150 MB plus a new 100 MB one make 650 MB. The oldest 200 MB track goes, and
		// 450 MB remain.
		for(Entry e:entries){
			if(size<=maxSize)
				break;
			String key=e.oid+"_"+e.aid;
			if(key.equals(keep))
				continue;
			size-=getFile(e.oid, e.aid).length();
			index.remove(key);
			cachedIDs.remove(key);
			getFile(e.oid, e.aid).delete();
		}
	}

	private static Download startDownload(String url, int oid, int aid){
		Download d=new Download(url, oid, aid);
		// Remembers the player's track only when it is the one being fetched, so add can list its
		// details.
		d.file=getServiceFile();
		if(d.file!=null && (d.file.oid!=oid || d.file.aid!=aid))
			d.file=null;
		downloads.put(d.key, d);
		Thread t=new Thread(d, "audio download "+d.key);
		// Daemon, so a running download does not keep the process from exiting.
		t.setDaemon(true);
		t.start();
		return d;
	}

	/** Whether d runs, or has completed and its file is kept. */
	private static boolean isGoing(Download d){
		// A finished download whose file was since deleted counts as gone, so a new fetch starts.
		return d!=null && !d.failed && !d.canceled && !(d.finished && !getFile(d.oid, d.aid).exists());
	}

	/** The running download of the track, or a new one. */
	private static synchronized Download getDownload(String url, int oid, int aid){
		Download d=downloads.get(oid+"_"+aid);
		if(!isGoing(d))
			d=startDownload(url, oid, aid);
		// Every proxy request marks its track as current, which keeps the download in the map
		// after it finishes.
		current=d;
		return d;
	}

	static byte[] readAll(InputStream in) throws IOException{
		try{
			java.io.ByteArrayOutputStream buf=new java.io.ByteArrayOutputStream();
			byte[] b=new byte[8192];
			int n;
			// Stops at end of stream; a read of 0 is treated the same way.
			while((n=in.read(b))>0)
				buf.write(b, 0, n);
			return buf.toByteArray();
		}finally{
			in.close();
		}
	}

	/**
	 * Fetches one track from its URL into "oid_aid.part" and, once it is complete, keeps it as
	 * "oid_aid". Readers wait on it for the bytes they need.
	 */
	private static class Download implements Runnable{
		final String url, key;
		final int oid, aid;
		final File part;
		AudioFile file;
		/**
		 * total is -1 while unknown or when the server sends no length, and done counts the bytes
		 * written to part. Both are read under the download's lock.
		 */
		long total=-1, done;
		/**
		 * The HTTP status, kept so the proxy can answer 404 for a missing track.
		 */
		int status;
		String contentType;
		/**
		 * These are written under the download's lock; volatile lets isGoing and endPlayback read
		 * them without it.
		 */
		volatile boolean started, finished, failed, canceled;
		/** Goes on to the end when the player leaves the track. */
		volatile boolean keep;
		/** Deleted from the cache while it ran: not kept when it completes. */
		volatile boolean dropped;
		private HttpURLConnection conn;

		Download(String url, int oid, int aid){
			this.url=url;
			this.oid=oid;
			this.aid=aid;
			key=oid+"_"+aid;
			part=new File(getDir(), key+".part");
		}

		synchronized boolean isDone(){
			return finished || failed || canceled;
		}

		void cancel(){
			HttpURLConnection c;
			synchronized(this){
				// A finished download cannot be cancelled, because its file is already kept or
				// discarded.
				if(finished)
					return;
				canceled=true;
				c=conn;
				// Wakes the readers waiting in serve or send, which then see canceled and stop.
				notifyAll();
			}
			if(c!=null)
				c.disconnect();
		}

		/** The file to read: the kept one once it is complete, else the part. */
		synchronized RandomAccessFile open() throws IOException{
			File kept=getFile(oid, aid);
			// Once finished, part has been renamed to the kept file, so that file is opened
			// instead.
			return new RandomAccessFile(finished && kept.exists() ? kept : part, "r");
		}

		@Override
		public void run(){
			OutputStream out=null;
			try{
				HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
				// conn is published before canceled is checked, so cancel either sees the
				// connection and disconnects it, or has already set the flag that is seen here.
				synchronized(this){
					conn=c;
					if(canceled)
						return;
				}
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				int code=c.getResponseCode();
				synchronized(this){
					status=code;
					// Any status but 200 fails the download; readers are woken so they see failed.
					if(code!=200){
						failed=true;
						notifyAll();
						return;
					}
				}
				InputStream in=c.getInputStream();
				out=new FileOutputStream(part);
				synchronized(this){
					// getContentLength gives -1 when the server sends no length.
					total=c.getContentLength();
					contentType=c.getContentType();
					// Setting started wakes the proxy thread waiting in serve, so it can send the
					// headers.
					started=true;
					notifyAll();
				}
				byte[] buf=new byte[16384];
				int n;
				while((n=in.read(buf))>0){
					out.write(buf, 0, n);
					// Flushed before done grows, so readers never seek past the bytes actually in
					// part.
					out.flush();
					synchronized(this){
						if(canceled)
							break;
						done+=n;
						notifyAll();
					}
				}
				out.close();
				out=null;
				in.close();
			}catch(Exception x){
				Log.w("vk", "audio download "+key+" failed", x);
			}finally{
				if(out!=null){
					try{
						out.close();
					}catch(IOException x){}
				}
			}
			boolean complete;
			synchronized(this){
				// Example: total 5,000,000 with done 5,000,000 is complete. Done 4,000,000 after a
				// dropped connection is not, and the download fails. With no length, any end of
				// stream counts as complete.
				complete=!canceled && started && (total<0 || done==total);
				if(!complete && !canceled)
					failed=true;
			}
			if(!complete){
				part.delete();
				// Waking readers after failed or canceled is set makes send throw when it needs
				// bytes not yet written.
				synchronized(this){
					notifyAll();
				}
				synchronized(AudioCache.class){
					// A failed download stays in the map; isGoing rejects it, so the next
					// getDownload replaces it.
					if(downloads.get(key)==this && canceled)
						downloads.remove(key);
				}
				return;
			}
			boolean kept;
			synchronized(AudioCache.class){
				// The rename happens under the class lock, so isCached and delete see either the
				// part or the kept file, never a state in between.
				kept=!dropped && part.renameTo(getFile(oid, aid));
				synchronized(this){
					// With no length, the final total is the byte count received, so later readers
					// get a Content-Length.
					if(total<0)
						total=done;
					finished=true;
					notifyAll();
				}
				if(kept){
					add(this);
					// This only queues work on AlbumArtRetriever's worker; the extraction runs
					// there, after the class lock is released.
					AlbumArtRetriever.saveCoversFromFile(oid, aid);
				}else{
					part.delete();
				}
				// The track still being played stays in the map, so its proxy requests reuse this
				// finished download until endPlayback removes it.
				if(current!=this)
					downloads.remove(key);
			}
		}
	}

	/**
	 * The player's local HTTP server on 127.0.0.1:PROXY_PORT. GET /token, token being
	 * Base64(url___oid___aid) (URL-safe, maybe with ".mp3" after it), answers with the cached
	 * file of oid_aid, or else with the track fetched from url while it is kept in the cache;
	 * Range requests are answered with 206 and the part asked for. Only one server runs in the
	 * process: starting another while it runs does nothing.
	 */
	public static class Proxy extends Thread{
		/**
		 * Shared by every Proxy instance and guarded by the Proxy class lock.
		 */
		private static ServerSocket server;

		public Proxy(Context context){
			super("audio proxy");
			setDaemon(true);
		}

		@Override
		public void run(){
			ServerSocket ss;
			synchronized(Proxy.class){
				// A second Proxy started while one is listening returns at once.
				if(server!=null && !server.isClosed())
					return;
				try{
					ss=new ServerSocket();
					// Reuse lets the port bind again right after a previous server closed.
					ss.setReuseAddress(true);
					// Bound to the loopback address, so only connections from the device itself
					// reach it.
					ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PROXY_PORT));
				}catch(IOException x){
					Log.w("vk", "audio proxy: port "+PROXY_PORT+" is taken", x);
					return;
				}
				server=ss;
			}
			while(!ss.isClosed()){
				try{
					// Each connection gets its own thread, so a reader blocked waiting for
					// download bytes does not hold up new requests.
					final Socket s=ss.accept();
					Thread t=new Thread(new Runnable(){
						public void run(){
							serve(s);
						}
					}, "audio proxy client");
					t.setDaemon(true);
					t.start();
				}catch(IOException x){
					Log.w("vk", x);
				}
			}
		}

		private static void serve(Socket s){
			try{
				// A one-minute read timeout ends a client that stops sending.
				s.setSoTimeout(60000);
				InputStream in=s.getInputStream();
				String request=readLine(in);
				String range=null;
				String line;
				// Only the Range header is kept, and the blank line ends the headers; any request
				// body is not read.
				while((line=readLine(in))!=null && line.length()>0){
					int colon=line.indexOf(':');
					if(colon>0 && line.substring(0, colon).trim().equalsIgnoreCase("Range"))
						range=line.substring(colon+1).trim();
				}
				OutputStream out=s.getOutputStream();
				String[] parts=request!=null ? request.split(" ") : new String[0];
				String[] track=parts.length>1 && ("GET".equals(parts[0]) || "HEAD".equals(parts[0])) ? decode(parts[1]) : null;
				if(track==null){
					header(out, "400 Bad Request", null, 0, null);
					return;
				}
				boolean head="HEAD".equals(parts[0]);
				// decode has already checked that both numbers parse.
				int oid=Integer.parseInt(track[1]), aid=Integer.parseInt(track[2]);
				// A complete cached file is served from disk without touching the downloads.
				if(isCached(oid, aid)){
					RandomAccessFile f=new RandomAccessFile(getFile(oid, aid), "r");
					try{
						send(out, f, null, f.length(), range, head, "audio/mpeg");
					}finally{
						f.close();
					}
					return;
				}
				// Reuses the running download for this track, so seeks and repeated requests share
				// one fetch.
				Download d=getDownload(track[0], oid, aid);
				synchronized(d){
					// Waits until the response code is known, so the status line can be chosen.
					while(!d.started && !d.failed && !d.canceled && !d.finished)
						d.wait();
				}
				if(!d.started){
					// Only a 404 from the source is passed on; any other failure is reported as
					// 502.
					header(out, d.status==404 ? "404 Not Found" : "502 Bad Gateway", null, 0, null);
					return;
				}
				RandomAccessFile f=d.open();
				try{
					// d.total may still be -1 here; then no Content-Length is sent and no range
					// applies.
					send(out, f, d, d.total, range, head, d.contentType);
				}finally{
					f.close();
				}
			}catch(Exception x){
				Log.w("vk", "audio proxy: "+x);
			}finally{
				try{
					s.close();
				}catch(IOException x){}
			}
		}

		/** url, oid, aid from the request path, or null. */
		static String[] decode(String path){
			// Example: the plain path "/A___B___-5___7" gives url "A___B", oid "-5" and aid "7",
			// because the last two separators are searched for from the end.
			String token=path.startsWith("/") ? path.substring(1) : path;
			if(token.endsWith(".mp3"))
				token=token.substring(0, token.length()-4);
			String u;
			// A token that already holds the separator is taken as plain text; otherwise it is
			// decoded as URL-safe Base64.
			if(token.indexOf("___")>0){
				u=token;
			}else{
				try{
					u=new String(Base64.decode(token, Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP), "UTF-8");
				}catch(Exception x){
					return null;
				}
			}
			int b=u.lastIndexOf("___");
			int a=b>0 ? u.lastIndexOf("___", b-1) : -1;
			// Fewer than two separators give null, and serve then answers 400.
			if(a<0)
				return null;
			String[] r={u.substring(0, a), u.substring(a+3, b), u.substring(b+3)};
			try{
				Integer.parseInt(r[1]);
				Integer.parseInt(r[2]);
			}catch(NumberFormatException x){
				return null;
			}
			return r;
		}

		/**
		 * Answers with the bytes of f that range asks for, of total; when d is not null they are
		 * still coming, and each read waits for them.
		 */
		private static void send(OutputStream out, RandomAccessFile f, Download d, long total, String range, boolean head, String type) throws Exception{
			// With total -1, to is -2 and ranges are ignored, so the whole stream is sent until
			// the download ends.
			long from=0, to=total-1;
			boolean partial=false;
			if(range!=null && range.startsWith("bytes=") && total>=0){
				String r=range.substring(6);
				int comma=r.indexOf(',');
				// Only the first of several ranges is served.
				if(comma>=0)
					r=r.substring(0, comma);
				int dash=r.indexOf('-');
				try{
					// Example, total 1000: "bytes=100-" gives 100-999, "bytes=100-199" gives
					// 100-199, "bytes=-200" gives 800-999, and "bytes=abc" falls back to the whole
					// file with 200.
					if(dash<0){
						throw new NumberFormatException(r);
					}else if(dash==0){
						from=Math.max(0, total-Long.parseLong(r.substring(1).trim()));
					}else{
						from=Long.parseLong(r.substring(0, dash).trim());
						String end=r.substring(dash+1).trim();
						if(end.length()>0)
							to=Math.min(to, Long.parseLong(end));
					}
					partial=true;
				}catch(NumberFormatException x){
					from=0;
					to=total-1;
				}
				// A start past the end, or an end before the start, gets 416 with the total
				// length.
				if(partial && (from>=total || from>to)){
					out.write(("HTTP/1.1 416 Requested Range Not Satisfiable\r\nContent-Range: bytes */"+total+"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
					out.flush();
					return;
				}
			}
			String extra=partial ? "Content-Range: bytes "+from+"-"+to+"/"+total+"\r\n" : null;
			// The length sent is that of the part served, for example 900 for "bytes=100-" of
			// 1000.
			header(out, partial ? "206 Partial Content" : "200 OK", type!=null ? type : "audio/mpeg", total>=0 ? to-from+1 : -1, extra);
			if(head)
				return;
			byte[] buf=new byte[16384];
			long pos=from;
			// With no known total, the loop ends only when the download finishes or a read returns
			// nothing.
			while(total<0 || pos<=to){
				long avail;
				if(d!=null){
					synchronized(d){
						while(d.done<=pos && !d.finished && !d.failed && !d.canceled)
							d.wait(1000);
						// Bytes already written are still sent after a failure; only a read past
						// them stops the reply with an exception.
						if(d.done<=pos && (d.failed || d.canceled))
							throw new IOException("download of "+d.key+" stopped");
						avail=d.done-pos;
					}
					// A finished download with nothing more after pos ends the reply.
					if(avail<=0)
						break;
				}else{
					// For a complete file, everything from pos to its end is available.
					avail=f.length()-pos;
				}
				// Bounded by the buffer, by the bytes available and, with a known total, by the
				// end of the range.
				int n=(int)Math.min(buf.length, total>=0 ? Math.min(avail, to-pos+1) : avail);
				f.seek(pos);
				n=f.read(buf, 0, n);
				if(n<=0)
					break;
				out.write(buf, 0, n);
				pos+=n;
			}
			out.flush();
		}

		private static void header(OutputStream out, String status, String type, long length, String extra) throws IOException{
			StringBuilder h=new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
			if(type!=null)
				h.append("Content-Type: ").append(type).append("\r\n");
			if(length>=0)
				h.append("Content-Length: ").append(length).append("\r\n");
			// Always advertised, even with no length, since Range is parsed whenever the total is
			// known.
			h.append("Accept-Ranges: bytes\r\n");
			if(extra!=null)
				h.append(extra);
			// One request per connection; serve closes the socket after replying.
			h.append("Connection: close\r\n\r\n");
			out.write(h.toString().getBytes("US-ASCII"));
			out.flush();
		}

		private static String readLine(InputStream in) throws IOException{
			StringBuilder sb=new StringBuilder();
			int c;
			// Reads byte by byte so that nothing past the headers is consumed; each byte becomes
			// one char, which fits an ASCII request line and headers.
			while((c=in.read())>=0){
				if(c=='\n')
					return sb.toString();
				if(c!='\r')
					sb.append((char)c);
			}
			// Gives null only at end of stream with nothing read; an empty line returns "" and
			// ends the header loop.
			return sb.length()>0 ? sb.toString() : null;
		}
	}
}
