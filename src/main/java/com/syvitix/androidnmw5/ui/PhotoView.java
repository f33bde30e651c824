/*
 * Shows one photo at a time, with the neighbours drawn alongside while paging. updatePages keeps a
 * Page only for the current index and the one on each side, and queues their loaders on one shared
 * worker thread, the current one first. Results and progress are posted back to the UI thread and
 * dropped when their page has been cancelled or replaced. Zoom, pan and the page and dismiss drags
 * are kept as numbers that currentRect turns into the drawn rect. ValueAnimators move those
 * numbers, and only one animation runs at a time. The ProgressOverlay view reads the same pages to
 * draw its ring.
 */
package com.syvitix.androidnmw5.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.ImageCache;
import com.syvitix.androidnmw5.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A full-screen photo pager. The adapter hands out a loader per photo; the loaders of the current
 * photo and (when the adapter allows preloading) its neighbours run on a worker thread, and those
 * that leave that range are cancelled. A page shows its thumbnail until the full image is there.
 * A horizontal swipe pages, a pinch or a double tap zooms, a vertical swipe dismisses.
 */
public class PhotoView extends View {

	public interface NavigationListener {
		public void onPositionChanged(int pos);
	}

	public interface DismissListener {
		public void onDismiss();
		/** Called before the dismiss animation starts, so the listener can set its target bounds. */
		public void onPrepareDismiss();
	}

	public interface ZoomListener {
		public void onZoomChanged(float factor, float max, float min);
	}

	/** A loader that reports its download progress. run() loads, get() returns the bitmap. */
	public interface RunnableFuture<V> extends java.util.concurrent.RunnableFuture<V> {
		public void setProgressCallback(ImageCache.ProgressCallback c);
	}

	public interface PhotoViewerAdapter {
		public int getCount();
		public boolean isPhotoLoaded(int num);
		public RunnableFuture<Bitmap> getPhoto(int num);
		public void requestPhotoDownload(int num);
		public float getPhotoLoadProgress(int num);
		/** Whether the neighbours of the current photo load before they are shown. */
		public boolean shouldPreload();
		public boolean allowZoom(int num);
		public Bitmap getThumb(int num);
		/** Whether the full image is cached, so that loading it costs no download. */
		public boolean isCached(int num);
	}

	/**
	 * Shared by every PhotoView, so loads run one at a time in the order they were submitted;
	 * daemon so the thread does not keep the process alive.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "PhotoView loader");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Zoom stays between 1 (fitted) and MAX_ZOOM; a double tap goes to DOUBLE_TAP_ZOOM.
	 */
	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	/**
	 * State of one index: its pictures, the running load, and progress in done of total units.
	 */
	private class Page {
		final int index;
		Bitmap thumb, full;
		RunnableFuture<Bitmap> loader;
		Future<?> task;
		/**
		 * True from start until the result is back on the UI thread or the load is cancelled.
		 */
		boolean loading;
		int done, total;

		Page(int index) {
			this.index = index;
		}

		Bitmap bitmap() {
			return full != null ? full : thumb;
		}
	}

	private PhotoViewerAdapter adapter;
	/**
	 * Holds at most the current index and its two neighbours after updatePages.
	 */
	private final HashMap<Integer, Page> pages = new HashMap<Integer, Page>();
	private int position;
	private Bitmap initialThumb;
	private boolean initialLoading;
	private int bgColor = Color.BLACK;
	private NavigationListener navListener;
	private DismissListener dismissListener;
	private ZoomListener zoomListener;
	private final ProgressOverlay overlay;

	/**
	 * tx and ty move the image centre away from the view centre; pageOffset and dismissOffset are
	 * the drags, added on top.
	 */
	private float scale = 1, tx, ty;
	private float pageOffset, dismissOffset;
	private static final int NONE = 0, PAGE = 1, DISMISS = 2, PAN = 3, ZOOM = 4;
	/**
	 * NONE until a drag passes the touch slop; then it stays PAGE, DISMISS or PAN until the finger
	 * lifts, or becomes ZOOM once a pinch begins.
	 */
	private int mode = NONE;
	private float downX, downY, lastX, lastY;
	private final int touchSlop;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	private ValueAnimator anim;

	/** The transition to or from a source rect: 0 is the rect, 1 the fitted image. */
	private float transition = 1;
	private RectF transitionRect;
	private int transitionClipTop;
	private Rect thumbBounds;
	/**
	 * Once set, touches are ignored, the progress ring is hidden and animateOut runs its callback
	 * at once.
	 */
	private boolean dismissed;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public PhotoView(Context context) {
		super(context);
		overlay = new ProgressOverlay(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Confirmed single taps only, so the first tap of a double tap does not count as a
				// click.
				performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (adapter == null || !adapter.allowZoom(position)) {
					return false;
				}
				// Anything above 1.01 counts as zoomed, so a double tap goes back to fit;
				// otherwise it zooms to 2.5 about the tap point.
				animateZoom(scale > 1.01f ? 1 : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				// A second finger during a page or dismiss drag does not start a zoom.
				if (adapter == null || !adapter.allowZoom(position) || mode == PAGE || mode == DISMISS) {
					return false;
				}
				mode = ZOOM;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoomTo(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
	}

	/** A view to lay over this one: it shows the current photo's download progress. */
	public View getOverlayView() {
		return overlay;
	}

	public void setNavigationListener(NavigationListener l) {
		navListener = l;
	}

	public void setDismissListener(DismissListener l) {
		dismissListener = l;
	}

	public void setZoomListener(ZoomListener l) {
		zoomListener = l;
	}

	/**
	 * The picture shown for the starting photo until its image loads; showProgress is true when the
	 * image still has to be downloaded.
	 */
	public void setThumb(Bitmap thumb, boolean showProgress) {
		// Also read by updatePages when it makes the current page later, and by isLoading while
		// there is no page yet.
		initialThumb = thumb;
		initialLoading = showProgress;
		Page p = pages.get(position);
		// A page that already has a thumbnail keeps it.
		if (p != null && p.thumb == null) {
			p.thumb = thumb;
		}
		invalidate();
		overlay.invalidate();
	}

	public void setAdapter(PhotoViewerAdapter a) {
		// Loaders from the old adapter are stopped and all pages dropped before the new adapter is
		// used.
		cancelAll();
		adapter = a;
		updatePages();
	}

	public void setPosition(int pos) {
		// Zoom and drags belong to the old photo, so they are reset before the pages around the
		// new one are made.
		position = pos;
		resetZoom();
		pageOffset = 0;
		dismissOffset = 0;
		updatePages();
		invalidate();
	}

	public int getPosition() {
		return position;
	}

	public void setBgColor(int color) {
		bgColor = color;
		invalidate();
	}

	/** Where a dismissed photo shrinks to, in screen coordinates; null makes it slide away. */
	public void setThumbBounds(Rect r) {
		// Copied, so later changes to r have no effect.
		thumbBounds = r == null ? null : new Rect(r);
	}

	/** The bitmap shown for the current photo: the full image once loaded, else its thumbnail. */
	public Bitmap getCurrentBitmap() {
		Page p = pages.get(position);
		return p == null ? null : p.bitmap();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The adapter may have changed its count while disabled.
		updatePages();
		invalidate();
	}

	/** Grows the photo out of the source rect (screen coordinates), clipped by clipTop at its top. */
	public void animateIn(Rect bounds, int clipTop) {
		transitionRect = new RectF(bounds);
		transitionClipTop = clipTop;
		// Starts at 0, so the first frame is drawn at the source rect.
		runTransition(0, 1, null);
	}

	/** Shrinks the photo back into the source rect, then runs afterDone. */
	public void animateOut(Rect bounds, int clipTop, final Runnable afterDone) {
		if (dismissed) {
			// a swipe has already taken the photo away
			afterDone.run();
			return;
		}
		dismissed = true;
		transitionRect = new RectF(bounds);
		transitionClipTop = clipTop;
		runTransition(1, 0, afterDone);
	}

	private void runTransition(float from, float to, final Runnable after) {
		// Ending the running animation jumps it to its final value and runs its end step, e.g. a
		// page switch, before the new one starts.
		stopAnimation();
		transition = from;
		anim = ValueAnimator.ofFloat(from, to);
		anim.setDuration(300);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				transition = (Float) a.getAnimatedValue();
				invalidate();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			// Only a cancel skips after; reaching the end, or end() from stopAnimation, still runs
			// it.
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator a) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator a) {
				anim = null;
				if (!canceled && after != null) {
					after.run();
				}
			}
		});
		anim.start();
		invalidate();
	}

	private void stopAnimation() {
		if (anim != null) {
			ValueAnimator a = anim;
			// anim is cleared before end(), so end steps that start a new animation keep it.
			anim = null;
			a.end();
		}
	}

	// loading

	private int count() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Keeps pages for the current photo and its neighbours, cancels the loaders of the others and
	 * starts the loaders that should run.
	 */
	private void updatePages() {
		// Without an adapter there is nothing to load; setAdapter calls this again.
		if (adapter == null) {
			return;
		}
		int n = count();
		// Iterates over a copy because entries are removed; indexes at or past n go when the count
		// has shrunk.
		for (Integer i : new ArrayList<Integer>(pages.keySet())) {
			if (i < position - 1 || i > position + 1 || i >= n) {
				cancel(pages.remove(i));
			}
		}
		boolean preload = adapter.shouldPreload();
		// Current photo first, so it is queued before the neighbours. E.g. position 4 of 5 gives
		// 4, 5, 3, and 5 is skipped.
		int[] order = {position, position + 1, position - 1};
		for (int i : order) {
			if (i < 0 || i >= n) {
				continue;
			}
			Page p = pages.get(i);
			if (p == null) {
				p = new Page(i);
				p.thumb = adapter.getThumb(i);
				if (p.thumb == null && i == position) {
					p.thumb = initialThumb;
				}
				pages.put(i, p);
			}
			// Neighbours load only if the adapter preloads or already has them cached; a page with
			// a loader, or with its image, is left alone.
			if (p.full == null && p.loader == null && (i == position || preload || adapter.isCached(i))) {
				start(p);
			}
		}
		overlay.invalidate();
	}

	private void start(final Page p) {
		final RunnableFuture<Bitmap> loader = adapter.getPhoto(p.index);
		// With no loader the page shows only its thumbnail; loader stays null, so a later
		// updatePages asks again.
		if (loader == null) {
			return;
		}
		p.loader = loader;
		p.loading = true;
		loader.setProgressCallback(new ImageCache.ProgressCallback() {
			@Override
			public void onProgressChanged(final int done, final int total) {
				// Progress arrives on the loading thread and is posted, so the page is only
				// changed on the UI thread.
				post(new Runnable() {
					@Override
					public void run() {
						p.done = done;
						p.total = total;
						if (p.index == position) {
							overlay.invalidate();
						}
					}
				});
			}
		});
		p.task = worker.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					loader.run();
					// A failing or cancelled load is logged and gives a null result.
					bmp = loader.get();
				} catch (Exception x) {
					Log.w("vk", x);
				}
				final Bitmap result = bmp;
				post(new Runnable() {
					@Override
					public void run() {
						// A page removed or cancelled since has a different map entry or loader,
						// so the result is dropped.
						if (pages.get(p.index) != p || p.loader != loader) {
							return;
						}
						p.loading = false;
						if (result != null) {
							p.full = result;
						} else {
							// failed or cancelled: a later visit tries again
							p.loader = null;
						}
						if (p.index == position) {
							initialLoading = false;
						}
						invalidate();
						overlay.invalidate();
					}
				});
			}
		});
	}

	private void cancel(Page p) {
		if (p == null || p.loader == null) {
			return;
		}
		if (p.task != null) {
			// cancel(false) drops the task if it has not started yet; a running load is stopped
			// through the loader itself.
			p.task.cancel(false);
		}
		if (p.loading) {
			p.loader.cancel(true);
		}
		p.loading = false;
		// Clearing the loader makes the posted result fail the check in start, and lets the page
		// load again later.
		p.loader = null;
	}

	private void cancelAll() {
		for (Page p : pages.values()) {
			cancel(p);
		}
		pages.clear();
	}

	/** Whether the current photo still waits for its image. */
	public boolean isLoading() {
		Page p = pages.get(position);
		if (p == null) {
			return initialLoading;
		}
		// A loaded image ends loading; otherwise the current page's load or the starting flag from
		// setThumb counts.
		return p.full == null && (p.loading || initialLoading);
	}

	// geometry

	private RectF fitRect(Bitmap b) {
		float w = getWidth(), h = getHeight();
		float bw = b == null ? w : b.getWidth(), bh = b == null ? h : b.getHeight();
		if (bw <= 0 || bh <= 0 || w <= 0 || h <= 0) {
			return new RectF(0, 0, w, h);
		}
		// Fits inside the view, keeping the aspect ratio, centred. E.g. view 1080x1920 and bitmap
		// 800x600: s = min(1.35, 3.2) = 1.35, giving 1080x810 from y 555. A null or empty bitmap,
		// or an unmeasured view, gives the whole view.
		float s = Math.min(w / bw, h / bh);
		float dw = bw * s, dh = bh * s;
		return new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
	}

	/** The current photo's rect with zoom, pan and drags applied. */
	private RectF currentRect() {
		Page p = pages.get(position);
		RectF r = fitRect(p == null ? initialThumb : p.bitmap());
		float w = r.width() * scale, h = r.height() * scale;
		float cx = getWidth() / 2f + tx + pageOffset, cy = getHeight() / 2f + ty + dismissOffset;
		return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
	}

	private void clampPan() {
		Page p = pages.get(position);
		RectF r = fitRect(p == null ? initialThumb : p.bitmap());
		// The centre may move half the overhang at most, so no edge enters the view. E.g. fitted
		// width 1080 at scale 2 is 2160, so tx stays within ±540; a side that still fits gets 0
		// and stays centred.
		float mx = Math.max(0, (r.width() * scale - getWidth()) / 2);
		float my = Math.max(0, (r.height() * scale - getHeight()) / 2);
		tx = Math.max(-mx, Math.min(mx, tx));
		ty = Math.max(-my, Math.min(my, ty));
	}

	private void zoomTo(float s, float fx, float fy) {
		s = Math.max(1, Math.min(MAX_ZOOM, s));
		float cx = getWidth() / 2f + tx, cy = getHeight() / 2f + ty;
		// Keeps the focus point over the same image point. E.g. width 1000, tx 0, focus 800, scale
		// 1 to 2: cx = 800 - 300*2 = 200, tx = -300, and the point 300 right of the old centre is
		// now 600 right of 200, still at 800.
		cx = fx - (fx - cx) * s / scale;
		cy = fy - (fy - cy) * s / scale;
		scale = s;
		tx = cx - getWidth() / 2f;
		ty = cy - getHeight() / 2f;
		clampPan();
		invalidate();
		if (zoomListener != null) {
			zoomListener.onZoomChanged(scale, MAX_ZOOM, 1);
		}
	}

	private void animateZoom(final float to, final float fx, final float fy) {
		stopAnimation();
		anim = ValueAnimator.ofFloat(scale, to);
		anim.setDuration(250);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				zoomTo((Float) a.getAnimatedValue(), fx, fy);
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				anim = null;
				// Applies the target once more so the zoom ends on it exactly.
				zoomTo(to, fx, fy);
			}
		});
		anim.start();
	}

	private void resetZoom() {
		boolean changed = scale != 1;
		scale = 1;
		tx = ty = 0;
		// Listeners are told only when the zoom was not already 1.
		if (changed && zoomListener != null) {
			zoomListener.onZoomChanged(1, MAX_ZOOM, 1);
		}
	}

	public float getZoom() {
		return scale;
	}

	// touch

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Always returns true so the view gets the whole gesture, even when it ignores it.
		if (!isEnabled() || adapter == null || dismissed) {
			return true;
		}
		if (anim != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch finishes a running animation first, e.g. completing a page switch.
			stopAnimation();
		}
		scaleGestures.onTouchEvent(ev);
		// During a pinch the tap detector is not fed, so lifting fingers does not count as taps.
		if (mode != ZOOM) {
			gestures.onTouchEvent(ev);
		}
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// the adapter's count may have grown
				updatePages();
				downX = lastX = x;
				downY = lastY = y;
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				// Pinches and extra fingers never move the drags.
				if (mode == ZOOM || ev.getPointerCount() > 1) {
					break;
				}
				if (mode == NONE) {
					float dx = x - downX, dy = y - downY;
					if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
						break;
					}
					// Zoomed photos pan; at fit, the larger movement picks paging or dismissing.
					if (scale > 1.01f) {
						mode = PAN;
					} else if (Math.abs(dx) > Math.abs(dy)) {
						mode = PAGE;
					} else {
						mode = DISMISS;
					}
				}
				if (mode == PAN) {
					tx += x - lastX;
					ty += y - lastY;
					clampPan();
				} else if (mode == PAGE) {
					float dx = x - downX;
					boolean edge = (dx > 0 && position <= 0) || (dx < 0 && position >= count() - 1);
					// Past the first or last photo the drag moves a third as far, e.g. 90 px right
					// at position 0 gives 30.
					pageOffset = edge ? dx / 3 : dx;
				} else if (mode == DISMISS) {
					dismissOffset = y - downY;
				}
				lastX = x;
				lastY = y;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mode == PAGE) {
					finishPaging();
				} else if (mode == DISMISS) {
					finishDismissDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
				}
				mode = NONE;
				break;
		}
		return true;
	}

	private float pageStep() {
		// Width plus a gap; neighbours are drawn one step to either side of the current photo.
		return getWidth() + Global.scale(10);
	}

	private void finishPaging() {
		int n = count();
		final int target;
		// A fifth of the width switches photo, e.g. 216 px on a 1080 px view, if that neighbour
		// exists.
		if (pageOffset < -getWidth() / 5f && position + 1 < n) {
			target = position + 1;
		} else if (pageOffset > getWidth() / 5f && position > 0) {
			target = position - 1;
		} else {
			target = position;
		}
		// Sliding a full step puts the neighbour exactly where the current photo sits, so
		// setPosition, which zeroes pageOffset, shows no jump.
		float end = target == position ? 0 : (target > position ? -pageStep() : pageStep());
		animateOffset(true, end, new Runnable() {
			@Override
			public void run() {
				if (target != position) {
					setPosition(target);
					if (navListener != null) {
						navListener.onPositionChanged(target);
					}
				}
			}
		});
	}

	private void finishDismissDrag(boolean up) {
		// Only a real lift past a sixth of the height dismisses, e.g. 320 px on 1920; a cancel
		// always snaps back.
		if (up && Math.abs(dismissOffset) > getHeight() / 6f) {
			dismissed = true;
			if (dismissListener != null) {
				// Called before thumbBounds is read, so the listener can still set it.
				dismissListener.onPrepareDismiss();
			}
			if (thumbBounds != null) {
				transitionRect = new RectF(thumbBounds);
				transitionClipTop = 0;
				runTransition(1, 0, new Runnable() {
					@Override
					public void run() {
						notifyDismiss();
					}
				});
			} else {
				// Without a target rect the photo slides a full height off in the drag's
				// direction.
				animateOffset(false, dismissOffset > 0 ? getHeight() : -getHeight(), new Runnable() {
					@Override
					public void run() {
						notifyDismiss();
					}
				});
			}
		} else {
			animateOffset(false, 0, null);
		}
	}

	private void notifyDismiss() {
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	private void animateOffset(final boolean horizontal, float to, final Runnable after) {
		stopAnimation();
		// ValueAnimator starts from the current offset, so a drag hands over smoothly.
		anim = ValueAnimator.ofFloat(horizontal ? pageOffset : dismissOffset, to);
		anim.setDuration(200);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				if (horizontal) {
					pageOffset = (Float) a.getAnimatedValue();
				} else {
					dismissOffset = (Float) a.getAnimatedValue();
				}
				invalidate();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				anim = null;
				if (after != null) {
					after.run();
				}
			}
		});
		anim.start();
	}

	// drawing

	@Override
	protected void onDraw(Canvas c) {
		int alpha = 255;
		if (transitionRect != null && transition < 1) {
			// The background fades with the transition and with the dismiss drag. E.g.
			// dismissOffset 480 of 1920 keeps 0.75, so 255 becomes 191.
			alpha = (int) (255 * transition);
		}
		if (dismissOffset != 0 && getHeight() > 0) {
			alpha = (int) (alpha * Math.max(0, 1 - Math.abs(dismissOffset) / getHeight()));
		}
		// Keeps the colour's RGB and scales its own alpha by the computed factor.
		c.drawColor((bgColor & 0x00ffffff) | ((alpha * Color.alpha(bgColor) / 255) << 24));
		Page p = pages.get(position);
		Bitmap cur = p == null ? initialThumb : p.bitmap();
		RectF dst = currentRect();
		if (transitionRect != null && transition < 1) {
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			RectF from = new RectF(transitionRect);
			// The source rect is in screen coordinates, so the view's screen position is
			// subtracted.
			from.offset(-loc[0], -loc[1]);
			float t = transition;
			// the image keeps its fitted proportions; the clip grows from the source rect
			RectF clip = new RectF(from.left + (dst.left - from.left) * t, from.top + transitionClipTop + (dst.top - from.top - transitionClipTop) * t,
					from.right + (dst.right - from.right) * t, from.bottom + (dst.bottom - from.bottom) * t);
			// At t 0 the image fills the source rect and at t 1 the fitted rect; the clip also
			// starts transitionClipTop lower at the top, so clipped parts of the source appear
			// gradually.
			RectF img = new RectF(from.left + (dst.left - from.left) * t, from.top + (dst.top - from.top) * t,
					from.right + (dst.right - from.right) * t, from.bottom + (dst.bottom - from.bottom) * t);
			if (cur != null) {
				c.save();
				c.clipRect(clip);
				c.drawBitmap(cur, null, img, bitmapPaint);
				c.restore();
			}
			// Neighbours are not drawn during a transition.
			return;
		}
		if (cur != null) {
			c.drawBitmap(cur, null, dst, bitmapPaint);
		}
		// Neighbours show only while a page drag or its animation is under way.
		if (pageOffset != 0) {
			drawNeighbour(c, position - 1, pageOffset - pageStep());
			drawNeighbour(c, position + 1, pageOffset + pageStep());
		}
	}

	private void drawNeighbour(Canvas c, int index, float offset) {
		Page p = pages.get(index);
		if (p == null || p.bitmap() == null) {
			return;
		}
		// Neighbours are drawn fitted and unzoomed, only shifted sideways.
		RectF r = fitRect(p.bitmap());
		r.offset(offset, 0);
		c.drawBitmap(p.bitmap(), null, r, bitmapPaint);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends a running animation so it no longer moves this detached view; its end step still
		// runs.
		stopAnimation();
	}

	/** Draws a ring in the middle while the current photo's image downloads. */
	private class ProgressOverlay extends View {
		private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG);

		ProgressOverlay(Context context) {
			super(context);
			track.setStyle(Paint.Style.STROKE);
			track.setStrokeWidth(Global.scale(3));
			track.setColor(0x60ffffff);
			arc.setStyle(Paint.Style.STROKE);
			arc.setStrokeWidth(Global.scale(3));
			arc.setColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas c) {
			if (!isLoading() || dismissed) {
				return;
			}
			Page p = pages.get(position);
			float r = Global.scale(20);
			RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
			c.drawOval(oval, track);
			// Clockwise from the top; with no known total it draws a fixed quarter arc. E.g. 300
			// of 1200 done also gives 90 degrees.
			float sweep = p != null && p.total > 0 ? 360f * p.done / p.total : 90;
			c.drawArc(oval, -90, sweep, false, arc);
		}
	}
}
