/*
 * Works out which images of the list's visible rows still need handing out, loads the missing ones
 * from ImageCache on one worker thread and passes each to the adapter on the UI thread. Scroll
 * callbacks, updateImages and activate all end in startPass, posted to the UI thread. Each pass
 * takes a fresh number from pass. The worker drops the rest of a pass as soon as that number moves
 * on. Bitmaps handed out stay in loaded, and delivered keeps the URL each image slot last got, so
 * an unchanged row is not handed the same bitmap twice.
 */
package com.syvitix.androidnmw5.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.AbsListView;
import android.widget.ListView;

import com.syvitix.androidnmw5.ImageCache;
import com.syvitix.androidnmw5.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads the images of a list's visible items through ImageCache on a worker thread and hands each
 * one to the adapter's imageLoaded on the UI thread. It is the list's scroll listener: images load
 * when scrolling stops or the visible rows change, and the Listener hears of scrolling and of the
 * last row coming into view. Item indexes are the adapter's, without the list's header views.
 */
public class ListImageLoaderWrapper implements AbsListView.OnScrollListener{

	/**
	 * Called from the scroll callbacks below; a null listener is allowed and is simply not told.
	 */
	public interface Listener{
		public void onScrolledToLastItem();
		public void onScrollStarted();
		public void onScrollStopped();
	}

	private ListImageLoaderAdapter adapter;
	private AbsListView list;
	private Listener listener;
	/**
	 * Brings startPass and each finished load onto the main thread, so the adapter and delivered
	 * are only touched there.
	 */
	private Handler ui=new Handler(Looper.getMainLooper());
	/**
	 * Made on the first pass that has something to load; see getWorker.
	 */
	private ThreadPoolExecutor worker;
	/** Bitmaps this loader has handed out, so getView can show them without waiting. */
	private LruCache<String, Bitmap> loaded=new LruCache<String, Bitmap>((int)Math.min(Runtime.getRuntime().maxMemory()/16, 16*1024*1024)){
		// Sizing entries in bytes makes the limit a byte budget of min(maxMemory/16, 16 MiB), e.g.
		// 8 MiB for a 128 MiB heap.
		@Override
		protected int sizeOf(String key, Bitmap value){
			return value.getByteCount();
		}
	};
	/** URL last handed to each item and image, so a pass does not hand it again. UI thread only. */
	private HashMap<Long, String> delivered=new HashMap<Long, String>();
	/** Bumped by each pass and by clear(); a running pass stops when it changes. */
	private volatile int pass;
	/**
	 * Off by default: a row whose URL is unchanged and whose bitmap is still in loaded is skipped.
	 */
	private boolean allowRepeat;
	/**
	 * Starts idle, so onScroll can load images for the first layout before any scrolling.
	 */
	private int scrollState=SCROLL_STATE_IDLE;
	/**
	 * The previous onScroll arguments; -1 makes the first call count as a change.
	 */
	private int lastFirst=-1, lastCount=-1, lastTotal=-1;
	/**
	 * Whether the last row was in view at the previous onScroll, so onScrolledToLastItem fires on
	 * arrival rather than on every scroll step.
	 */
	private boolean atEnd;

	public ListImageLoaderWrapper(ListImageLoaderAdapter adapter, AbsListView list, Listener listener){
		this.adapter=adapter;
		this.list=list;
		this.listener=listener;
		// The wrapper takes over the list's scroll listener; one set earlier is replaced.
		list.setOnScrollListener(this);
	}

	/**
	 * Loads the images of the rows now on screen. Any thread may call it; the pass runs on the UI
	 * thread after pending layout, and replaces a pass still running.
	 */
	public void updateImages(){
		// Removing the queued pass first folds several calls made before the main thread gets to
		// it into one pass.
		ui.removeCallbacks(startPass);
		ui.post(startPass);
	}

	/** Whether this loader holds the image, so get(url) gives it at once. */
	public boolean isAlreadyLoaded(String url){
		return url!=null && loaded.get(url)!=null;
	}

	/** The bitmap this loader holds for url, or null. */
	public Bitmap get(String url){
		return url==null ? null : loaded.get(url);
	}

	/** Stops the loads in progress and drops the bitmaps it holds; activate() loads them again. */
	public void clear(){
		// Moving pass on makes a running worker loop return before its next image.
		pass++;
		ui.removeCallbacks(startPass);
		loaded.evictAll();
		delivered.clear();
	}

	/** Loads the visible rows' images again, e.g. on resume after clear(). */
	public void activate(){
		updateImages();
	}

	/** With repeat allowed, every pass hands out all visible images, even those handed out before. */
	public void setAllowRepeat(boolean allow){
		allowRepeat=allow;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state){
		// Repeats of the current state are ignored, so each listener call marks a real change.
		if(state==scrollState)
			return;
		int prev=scrollState;
		scrollState=state;
		if(state==SCROLL_STATE_IDLE){
			if(listener!=null)
				listener.onScrollStopped();
			updateImages();
		}else if(prev==SCROLL_STATE_IDLE){
			if(listener!=null)
				listener.onScrollStarted();
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int count, int total){
		// The list also calls this after each layout, so new or changed rows get their images
		// while the list is at rest.
		if(scrollState==SCROLL_STATE_IDLE && (first!=lastFirst || count!=lastCount || total!=lastTotal))
			updateImages();
		// E.g. total 20, first 15, count 5 gives 20>=20, so the last row is in view; an empty list
		// is never at the end.
		boolean end=total>0 && first+count>=total;
		// Fires when the last row comes into view, and again when rows were added while it stays
		// in view.
		if(end && (!atEnd || total!=lastTotal) && listener!=null)
			listener.onScrolledToLastItem();
		atEnd=end;
		lastFirst=first;
		lastCount=count;
		lastTotal=total;
	}

	private final Runnable startPass=new Runnable(){
		@Override
		public void run(){
			startPass();
		}
	};

	private void startPass(){
		// p is this pass's number; the worker checks it against pass before each image.
		final int p=++pass;
		int headers=list instanceof ListView ? ((ListView)list).getHeaderViewsCount() : 0;
		final ArrayList<Task> tasks=new ArrayList<Task>();
		try{
			// Visible positions count header rows, so subtracting them gives adapter indexes, and
			// clamping drops headers (below 0) and rows past the last item. E.g. one header,
			// positions 0..6 shown and 5 items: items 0..4 are checked.
			int first=Math.max(0, list.getFirstVisiblePosition()-headers);
			int last=Math.min(adapter.getItemCount()-1, list.getLastVisiblePosition()-headers);
			for(int item=first;item<=last;item++){
				int n=adapter.getImageCountForItem(item);
				for(int image=0;image<n;image++){
					String url=adapter.getImageURL(item, image);
					if(url==null || url.length()==0)
						continue;
					// Skipped only when this slot was already handed this very URL and loaded
					// still holds it; once it has been evicted the image is loaded again.
					if(!allowRepeat && url.equals(delivered.get(key(item, image))) && loaded.get(url)!=null)
						continue;
					// A bitmap already in loaded is handed over at once on this thread; only the
					// others go to the worker.
					Bitmap bmp=loaded.get(url);
					if(bmp!=null)
						deliver(new Task(item, image, url), bmp);
					else
						tasks.add(new Task(item, image, url));
				}
			}
		}catch(Exception x){
			// A throwing adapter call ends the scan early; the tasks gathered so far still load.
			Log.w("vk", x);
		}
		if(tasks.isEmpty())
			return;
		// Images load in row order, then image order within a row.
		getWorker().execute(new Runnable(){
			@Override
			public void run(){
				for(final Task t:tasks){
					if(p!=pass)
						return;
					// A null result leaves the image out of this pass; nothing is recorded for it,
					// so a later pass asks again.
					final Bitmap bmp=ImageCache.get(t.url);
					if(bmp==null)
						continue;
					ui.post(new Runnable(){
						@Override
						public void run(){
							deliver(t, bmp);
						}
					});
				}
			}
		});
	}

	/** Whether the item still shows the task's URL, as the data may have changed meanwhile. */
	private boolean isCurrent(Task t){
		try{
			// A missing index or a different URL in that slot makes the task stale; the try turns
			// adapter exceptions into false too.
			return t.item<adapter.getItemCount() && t.image<adapter.getImageCountForItem(t.item) && t.url.equals(adapter.getImageURL(t.item, t.image));
		}catch(Exception x){
			return false;
		}
	}

	private void deliver(Task t, Bitmap bmp){
		if(!isCurrent(t))
			return;
		// Recording comes before the adapter call, so an image counts as handed out even when
		// imageLoaded throws.
		loaded.put(t.url, bmp);
		delivered.put(key(t.item, t.image), t.url);
		try{
			adapter.imageLoaded(t.item, t.image, bmp);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	private ThreadPoolExecutor getWorker(){
		// One thread at most, ending after 5 idle seconds so an unused loader holds none.
		if(worker==null)
			worker=new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		return worker;
	}

	/**
	 * Item in the high 32 bits, image in the low 32; the mask keeps the image's sign from
	 * spreading into the item bits. E.g. item 3, image 1 gives 0x0000000300000001.
	 */
	private static long key(int item, int image){
		return ((long)item<<32) | (image & 0xffffffffL);
	}

	/**
	 * One image slot of one item and the URL it had when the pass read it, checked again by
	 * isCurrent before delivery.
	 */
	private static class Task{
		int item, image;
		String url;

		Task(int item, int image, String url){
			this.item=item;
			this.image=image;
			this.url=url;
		}
	}
}
