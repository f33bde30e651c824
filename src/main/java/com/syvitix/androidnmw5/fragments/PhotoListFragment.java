/*
 * The fragment builds its whole view tree once in onAttach, starts the first page load there, and
 * hands the same tree back from onCreateView. loadData asks one of three requests for the next
 * PAGE photos from offset photos.size(), and onLoaded or onFailed then settle the shared photos
 * list, total and the progress, empty and error views. Both adapters read the photos list:
 * PhotosAdapter makes square cells, and ListImageLoaderWrapper fetches their thumbnails and asks
 * for the next page at the list's end. The broadcast receiver edits the same list between pages,
 * and a tap passes it to the viewer.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.Photo;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.UploaderService;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.FaveGetPhotos;
import com.syvitix.androidnmw5.api.PhotoAlbum;
import com.syvitix.androidnmw5.api.PhotosGet;
import com.syvitix.androidnmw5.api.PhotosGetUserPhotos;
import com.syvitix.androidnmw5.ui.ErrorView;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The photos of the "album" argument in a grid, loaded page by page as it scrolls. A tap opens
 * the photo viewer there; with "select" it hands the photo back as the result "photo" instead.
 * Photos uploaded to the album (PHOTO_ADDED) and deleted in the viewer (PHOTO_REMOVED) show at
 * once.
 */
public class PhotoListFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * Page size: the count of every request, and the bound below which onLoaded takes a page as
	 * the last one.
	 */
	private static final int PAGE = 100;

	private PhotoAlbum album;
	/**
	 * Photos in load order, shared with both adapters, the receiver and, on a tap,
	 * PhotoViewerFragment.sharedList; its size is always the next request's offset.
	 */
	private final ArrayList<Photo> photos = new ArrayList<Photo>();
	/**
	 * Expected album size; more pages are asked for only while photos.size() is below it.
	 */
	private int total;
	/**
	 * loading keeps one request out at a time; loadedOnce holds off scroll paging and the empty
	 * text until a first page has come.
	 */
	private boolean loading, loadedOnce;

	private FrameLayout contentView;
	private GridView grid;
	private ProgressBar progress;
	private TextView emptyView;
	private ErrorView errorView;
	private PhotosAdapter adapter;
	private ListImageLoaderWrapper imgLoader;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UploaderService.ACTION_PHOTO_ADDED.equals(intent.getAction())) {
				Photo p = intent.getParcelableExtra("photo");
				// The album's id is compared with the extra "aid", so an upload to another album
				// is ignored; a match is appended at the end of the grid.
				if (p != null && intent.getIntExtra("aid", 0) == album.id) {
					photos.add(p);
					total++;
					updateList();
				}
			} else if (UploaderService.ACTION_PHOTO_REMOVED.equals(intent.getAction())) {
				int pid = intent.getIntExtra("pid", 0);
				// Linear search for the first photo with that pid; an unknown pid changes nothing.
				for (int i = 0; i < photos.size(); i++) {
					if (photos.get(i).id == pid) {
						photos.remove(i);
						total--;
						updateList();
						break;
					}
				}
			}
		}
	};

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		album = getArguments().getParcelable("album");
		if (album.title != null) {
			act.setTitle(album.title);
		}
		total = album.numPhotos;
		// The views live as long as the fragment, not as long as its view, so a recreated view
		// reuses them (see onCreateView).
		contentView = new FrameLayout(act);
		contentView.setBackgroundColor(0xff1a1a1a);
		grid = new GridView(act);
		grid.setNumColumns(GridView.AUTO_FIT);
		// AUTO_FIT with a 100-unit column and STRETCH_COLUMN_WIDTH fills the width with as many
		// columns as fit, each widened to share what is left.
		grid.setColumnWidth(Global.scale(100));
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setHorizontalSpacing(Global.scale(2));
		grid.setVerticalSpacing(Global.scale(2));
		grid.setSelector(R.drawable.photo_album_selector);
		grid.setDrawSelectorOnTop(true);
		grid.setCacheColorHint(0xff1a1a1a);
		grid.setAdapter(adapter = new PhotosAdapter());
		grid.setOnItemClickListener(this);
		contentView.addView(grid);
		imgLoader = new ListImageLoaderWrapper(new ThumbsAdapter(), grid, new ListImageLoaderWrapper.Listener() {
			@Override
			public void onScrolledToLastItem() {
				// Paging waits for the first page, which is loaded at the end of onAttach, and
				// stops once every expected photo is here.
				if (loadedOnce && photos.size() < total) {
					loadData();
				}
			}

			@Override
			public void onScrollStarted() {
			}

			@Override
			public void onScrollStopped() {
			}
		});

		progress = new ProgressBar(act);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		contentView.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));

		emptyView = new TextView(act);
		emptyView.setText(R.string.no_photos);
		emptyView.setTextColor(0xff777777);
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(View.GONE);
		contentView.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		errorView = (ErrorView) View.inflate(act, R.layout.error, null);
		errorView.setVisibility(View.GONE);
		errorView.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry starts over from the same offset; the error view only shows while photos
				// is empty.
				errorView.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		contentView.addView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		IntentFilter filter = new IntentFilter(UploaderService.ACTION_PHOTO_ADDED);
		// One receiver serves both actions; the single unregister in onDetach removes both
		// registrations.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
		VKApplication.context.registerReceiver(receiver, new IntentFilter(UploaderService.ACTION_PHOTO_REMOVED));
		// The first page loads as soon as the fragment is attached, before any view is asked for.
		loadData();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Unregistering a receiver that is not registered throws, which is ignored here.
			VKApplication.context.unregisterReceiver(receiver);
		} catch (Exception x) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same contentView may still sit in the container of an earlier view, and a view can
		// have only one parent, so it is taken out first.
		if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		return contentView;
	}

	/** Loads the next page: the album's photos, or for -9000 the photos the owner is tagged in, for -9001 the faves. */
	private void loadData() {
		if (loading) {
			return;
		}
		loading = true;
		// The offset is fixed now and carried into onLoaded, since the receiver may grow photos
		// while the request is out.
		final int offset = photos.size();
		if (album.id == -9000) {
			new PhotosGetUserPhotos(album.oid, offset, PAGE).setCallback(new PhotosGetUserPhotos.Callback() {
				@Override
				public void success(int total, Vector<Photo> list) {
					onLoaded(offset, total, list);
				}

				@Override
				public void fail(int ecode, String emsg) {
					onFailed(ecode, emsg);
				}
			}).exec(contentView);
		} else if (album.id == -9001) {
			new FaveGetPhotos(offset, PAGE).setCallback(new FaveGetPhotos.Callback() {
				@Override
				public void success(int total, Vector<Photo> list) {
					onLoaded(offset, total, list);
				}

				@Override
				public void fail(int ecode, String emsg) {
					onFailed(ecode, emsg);
				}
			}).exec(contentView);
		} else {
			new PhotosGet(album.oid, album.id, offset, PAGE).setCallback(new PhotosGet.Callback() {
				@Override
				public void success(int total, Vector<Photo> list) {
					onLoaded(offset, total, list);
				}

				@Override
				public void fail(int ecode, String emsg) {
					onFailed(ecode, emsg);
				}
			}).exec(contentView);
		}
	}

	private void onLoaded(int offset, int total, Vector<Photo> list) {
		loading = false;
		loadedOnce = true;
		// a photo added meanwhile may already be there
		while (photos.size() > offset) {
			photos.remove(photos.size() - 1);
		}
		// Example: at offset 100 an upload is appended (101 photos) and a page of 37 arrives, so
		// the list goes back to 100 and grows to 137; since 37 < PAGE, total becomes 137. A full
		// page of 100 with the server saying 250 instead gives total max(250, 200) = 250.
		photos.addAll(list);
		// a short page ends the album, whatever the count said
		this.total = list.size() < PAGE ? photos.size() : Math.max(total, photos.size());
		progress.setVisibility(View.GONE);
		updateList();
	}

	private void onFailed(int ecode, String emsg) {
		loading = false;
		progress.setVisibility(View.GONE);
		// A failed later page leaves the grid as it is; loading is cleared, so the next scroll to
		// the end tries again.
		if (photos.isEmpty()) {
			errorView.setErrorInfo(ecode, emsg);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	private void updateList() {
		// The empty text needs a finished load, so it stays hidden while the first page is out.
		emptyView.setVisibility(loadedOnce && photos.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		// Lets the loader fetch thumbnails for the cells now showing.
		imgLoader.updateImages();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Photo p = photos.get(pos);
		// With "select", the activity ends and returns the tapped photo under "photo" with
		// RESULT_OK, and no viewer opens.
		if (getArguments().getBoolean("select")) {
			Intent result = new Intent();
			result.putExtra("photo", p);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
			return;
		}
		// The cell's current bitmap goes to the viewer through a static field; it is null while
		// the cell still shows the placeholder colour.
		Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		PhotoViewerFragment.sharedThumb = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		// Screen bounds of the tapped cell, stored on the photo for the viewer.
		p.viewBounds = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
		p.viewClipTop = 0;
		// the viewer copies the list and pages on from its end through the same request
		PhotoViewerFragment.sharedList = photos;
		Bundle args = new Bundle();
		args.putBoolean("shared_list", true);
		args.putInt("position", pos);
		args.putInt("aid", album.id);
		args.putInt("oid", album.oid);
		// The viewer gets the album's ids and the expected total as they stand at the moment of
		// the tap.
		args.putInt("total", total);
		if (album.title != null) {
			args.putCharSequence("title", album.title);
		}
		args.putInt("orientation", getResources().getConfiguration().orientation);
		args.putInt("bg_color", 0xff000000);
		Navigate.to("PhotoViewerFragment", args, getActivity(), true, -1, -1);
	}

	/** The URL of the small picture a grid cell shows. */
	private static String thumbURL(Photo p) {
		// The URL of the image Photo.getImage returns for these size letters, or the photo's own
		// thumbURL when it returns null.
		Photo.Image im = p.getImage('m', 's', 'x', 'y');
		return im != null ? im.url : p.thumbURL;
	}

	private class ThumbsAdapter extends ListImageLoaderAdapter {
		@Override
		public int getItemCount() {
			return photos.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return thumbURL(photos.get(item));
		}

		@Override
		public void imageLoaded(int item, int image, Bitmap bmp) {
			// Grid children cover only the visible rows, so the item's position is shifted by the
			// first visible one. An off-screen item gives no ImageView and is skipped; its cell
			// takes the bitmap from the loader when getView next runs.
			View v = grid.getChildAt(item - grid.getFirstVisiblePosition());
			if (v instanceof ImageView) {
				((ImageView) v).setImageBitmap(bmp);
			}
		}
	}

	private class PhotosAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int pos) {
			return photos.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return photos.get(pos).id;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ImageView iv = (ImageView) view;
			if (iv == null) {
				iv = new ImageView(getActivity());
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Cells are square: the height equals the column width, or 100 scaled units before the
			// grid has measured its columns.
			int w = grid.getColumnWidth() > 0 ? grid.getColumnWidth() : Global.scale(100);
			iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, w));
			String url = thumbURL(photos.get(pos));
			// A recycled cell always gets this photo's cached bitmap or a grey placeholder, so it
			// never shows the photo it held before.
			if (imgLoader.isAlreadyLoaded(url)) {
				iv.setImageBitmap(imgLoader.get(url));
			} else {
				iv.setImageDrawable(new ColorDrawable(0xff2a2a2a));
			}
			return iv;
		}
	}
}
