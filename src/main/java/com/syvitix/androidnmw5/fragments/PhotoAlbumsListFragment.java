/*
 * Lists the photo albums of a user or community, chosen by the "uid" argument, and lets permitted
 * users create, edit and delete them through API requests whose success updates PhotoAlbumsView.
 * When the "news" argument is set, a two-page ViewPager with matching action bar tabs shows photo
 * news on page 0 and the albums on page 1, and the create item is shown only on page 1. When
 * "select" is set, opening an album starts a picker for a result and passes that result back to
 * this activity's caller. PhotoAlbumsView calls back into this fragment through
 * AlbumActionsCallback to open, edit or delete albums.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.FragmentWrapperActivity;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.NewsView;
import com.syvitix.androidnmw5.PhotoAlbumsView;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.api.PhotoAlbum;
import com.syvitix.androidnmw5.api.PhotosCreateAlbum;
import com.syvitix.androidnmw5.api.PhotosDeleteAlbum;
import com.syvitix.androidnmw5.api.PhotosEditAlbum;
import com.syvitix.androidnmw5.data.Groups;

public class PhotoAlbumsListFragment extends DarkBarFragment implements PhotoAlbumsView.AlbumActionsCallback {

	private PhotoAlbumsView view;
	/**
	 * 0 or a positive value is a user, and a negative value is a community whose id is its
	 * absolute value.
	 */
	private int uid;
	private ViewPager pager;
	private NewsView newsView;
	private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The pager exists only in news mode; a tab's tag is its page index, 0 or 1.
			if (pager != null)
				pager.setCurrentItem((Integer) tab.getTag(), true);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};
	/**
	 * Controls the create menu item; it is false while the friends page is shown.
	 */
	private boolean showCreate = true;
	private static final int SELECT_RESULT = 8294;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		uid = getArguments().getInt("uid", 0);
		SherlockFragmentActivity sa = getSherlockActivity();
		sa.getSupportActionBar().setNavigationMode(getArguments().getBoolean("news") ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
		if (getArguments().containsKey("title"))
			sa.setTitle(getArguments().getCharSequence("title"));
		else
			sa.setTitle(getString(R.string.albums));
		if (getArguments().getBoolean("news")) {
			ActionBar.Tab tab = sa.getSupportActionBar().newTab();
			tab.setText(getString(R.string.friends));
			tab.setTabListener(tabListener);
			tab.setTag(0);
			sa.getSupportActionBar().addTab(tab);
			tab = sa.getSupportActionBar().newTab();
			tab.setText(getString(R.string.albums));
			tab.setTabListener(tabListener);
			tab.setTag(1);
			sa.getSupportActionBar().addTab(tab);
			pager = new ViewPager(activity);
			pager.setAdapter(new PhotosPagerAdapter());
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) {
				}

				@Override
				public void onPageSelected(int i) {
					// Keeps the tab in step when the user swipes, and rebuilds the menu so the
					// create item follows the page.
					getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(i);
					showCreate = i == 1;
					getSherlockActivity().invalidateOptionsMenu();
				}

				@Override
				public void onPageScrollStateChanged(int i) {
				}
			});

			newsView = new NewsView(activity, R.layout.news_photos_item);
			newsView.initPhotos();
			newsView.loadData(false);
			// The pager opens on the friends page, where creating an album does not apply.
			showCreate = false;
		}
		// Built in both modes; in news mode it becomes page 1 of the pager.
		view = new PhotoAlbumsView(activity, uid, (String) getArguments().getCharSequence("user_name_ins"));
		view.onActivate();
		view.callback = this;
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is rebuilt after each page change, so it starts empty before inflating.
		menu.clear();
		inflater.inflate(R.menu.photoalbums, menu);
		// Create is shown for uid 0, for the user's own uid, or for uid -7 when the user
		// administers group 7, and never in select mode.
		menu.findItem(R.id.create).setVisible(showCreate && (uid == 0 || uid == Global.uid || (uid < 0 && Groups.isGroupAdmin(-uid))) && !getArguments().getBoolean("select"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.create)
			showCreateBox(null);
		// Reports every item as handled, not only create.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onActivate in onResume; onAttach has also activated the view once.
		view.onDeactivate();
	}

	@Override
	public void onResume() {
		super.onResume();
		view.onActivate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return pager != null ? pager : view;
	}

	/**
	 * Shows one dialog for both actions: a null album creates a new one, otherwise the fields
	 * start with the album's values. The local view is the dialog layout and hides the field of
	 * the same name.
	 */
	private void showCreateBox(final PhotoAlbum album) {
		final View view = View.inflate(getActivity(), R.layout.create_photo_album, null);
		// Communities have no privacy choice. The spinner stays at position 0, and that value is
		// still sent.
		if (uid < 0)
			view.findViewById(R.id.create_album_privacy_wrap).setVisibility(View.GONE);
		Spinner sp = (Spinner) view.findViewById(R.id.create_album_privacy);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.album_privacy_options)) {
			// The last privacy option is not offered
			@Override
			public int getCount() {
				return super.getCount() - 1;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		if (album != null) {
			((TextView) view.findViewById(R.id.create_album_title)).setText(album.title);
			((TextView) view.findViewById(R.id.create_album_descr)).setText(album.descr);
			// Privacy is stored as the spinner position and read back the same way, so the album's
			// value must lie within the options shown.
			sp.setSelection(album.privacy);
		}
		new VKAlertDialog.Builder(getActivity()).setTitle(album == null ? R.string.create_album : R.string.edit_album).setView(view).setPositiveButton(album == null ? R.string.create : R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String title = ((TextView) view.findViewById(R.id.create_album_title)).getText().toString();
				String descr = ((TextView) view.findViewById(R.id.create_album_descr)).getText().toString();
				int privacy = ((Spinner) view.findViewById(R.id.create_album_privacy)).getSelectedItemPosition();
				if (album == null)
					doCreateAlbum(uid, title, descr, privacy);
				else {
					// The album object is changed before the request, and that same object is
					// passed to the view on success.
					album.title = title;
					album.descr = descr;
					album.privacy = privacy;
					doEditAlbum(album);
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Community -42 sends 42, while a user sends 0.
	 */
	private void doCreateAlbum(int uid, String title, String descr, int privacy) {
		// Users send no gid, and communities their positive id, as edit and delete do.
		new PhotosCreateAlbum(title, descr, privacy, uid >= 0 ? 0 : -uid).setCallback(new PhotosCreateAlbum.Callback() {
			@Override
			public void success(PhotoAlbum album) {
				view.addOrReplace(album);
			}

			@Override
			public void fail(int ecode, String emsg) {
				// An error code of -1 shows err_text, and any other code shows the generic error.
				Toast.makeText(getActivity(), ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	private void doEditAlbum(final PhotoAlbum album) {
		// Edit takes the negative community id and sends it positive.
		new PhotosEditAlbum(album.id, album.title, album.descr, album.privacy, uid < 0 ? uid : 0).setCallback(new PhotosEditAlbum.Callback() {
			@Override
			public void success() {
				view.addOrReplace(album);
			}

			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	@Override
	public void deleteAlbum(final int aid) {
		// Asks for confirmation first; below SDK 11 the alert icon is shown, and 0 means no icon.
		new VKAlertDialog.Builder(getActivity()).setTitle(R.string.delete_album).setMessage(R.string.delete_album_confirm).setIcon(Build.VERSION.SDK_INT < 11 ? android.R.drawable.ic_dialog_alert : 0).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelete(aid);
			}
		}).setNegativeButton(R.string.no, null).show();
	}

	@Override
	public void editAlbum(PhotoAlbum album) {
		showCreateBox(album);
	}

	private void doDelete(final int aid) {
		// Delete passes the positive community id.
		new PhotosDeleteAlbum(aid, uid < 0 ? -uid : 0).setCallback(new PhotosDeleteAlbum.Callback() {
			@Override
			public void success() {
				view.remove(aid);
			}

			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	@Override
	public void openAlbum(PhotoAlbum album) {
		Bundle args = new Bundle();
		args.putParcelable("album", album);
		// In select mode the album's photos open in a wrapper activity for a result instead of the
		// usual navigation.
		if (!getArguments().getBoolean("select"))
			Navigate.to("PhotoListFragment", args, getActivity());
		else {
			args.putBoolean("select", true);
			Intent intent = new Intent(getActivity(), FragmentWrapperActivity.class);
			intent.putExtra("class", "PhotoListFragment");
			intent.putExtra("args", args);
			startActivityForResult(intent, SELECT_RESULT);
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// A picked photo is forwarded unchanged to whoever started this activity, which then
		// closes. Cancelled or unrelated results are ignored.
		if (reqCode == SELECT_RESULT && resCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	/**
	 * Pages are the two views built in onAttach, returned as their own page keys, so
	 * isViewFromObject compares identity. destroyItem only detaches them, so the same views can be
	 * added again later.
	 */
	private class PhotosPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			switch (position) {
				case 0:
					v = newsView;
					break;
				case 1:
					v = view;
					break;
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = null;
			switch (position) {
				case 0:
					v = newsView;
					break;
				case 1:
					v = view;
					break;
			}
			container.removeView(v);
		}
	}
}
