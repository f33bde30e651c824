/*
 * Shows a user's or group's page on top of NewsView's list: a header built in addHeaderViews and
 * filled by loadInfo, then the wall paged through loadData. loadInitial starts both requests at
 * once. The header's clicks, the counters and the options menu all depend on the fields that
 * loadInfo's callback stores. The menu stays empty until infoLoaded is set and the callback
 * redraws it. A pull-to-refresh reloads both parts from the start. Menu actions edit the info map
 * locally and redraw the menu instead of reloading the page.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.api.FriendsAdd;
import com.syvitix.androidnmw5.api.GetWallInfo;
import com.syvitix.androidnmw5.api.GroupsJoin;
import com.syvitix.androidnmw5.api.GroupsLeave;
import com.syvitix.androidnmw5.api.PhotosGet;
import com.syvitix.androidnmw5.api.WallGet;
import com.syvitix.androidnmw5.fragments.ProfileFragment;
import com.syvitix.androidnmw5.ui.PhotoFeedView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * A user's or a group's page (negative uid): a header from GetWallInfo above the wall from
 * WallGet, 20 posts a page, the next page on reaching the end and all again on a pull.
 */
public class ProfileView extends NewsView {
	/**
	 * Request code for the status screen, matched in onActivityResult.
	 */
	private static final int STATUS_RESULT = 3902;
	/** The system album of profile photos. */
	private static final int PROFILE_ALBUM = -6;

	/**
	 * Positive for a user, negative for a group. Group calls and screen arguments pass -uid, which
	 * is the group's positive id.
	 */
	private int uid;
	private ProfileFragment fragment;
	private View header;
	/**
	 * setUserPhoto stores the photo URL in the view's tag before handing the view to this loader.
	 */
	private ImageLoader loader = new ImageLoader();
	// Filled by GetWallInfo; names holds the name and, for users, its instrumental and genitive forms.
	private boolean infoLoaded;
	private String[] names;
	private boolean canPost;
	/**
	 * photos feed both the header strip and the viewer; counters is indexed by GetWallInfo's
	 * COUNTER_ constants.
	 */
	private Photo[] photos;
	private int[] counters;
	/**
	 * Read for "is_member", "request", "_is_friend" and "place"; join and leave change it in
	 * place.
	 */
	private HashMap<String, String> info;
	/**
	 * Set once a friend request goes through, hiding the add item for the rest of this view's
	 * life.
	 */
	private boolean friendRequested;
	/**
	 * Never null; passed to the status screen as the current text.
	 */
	private String status = "";

	public ProfileView(Activity act, int uid, ProfileFragment fragment) {
		super(act, true);
		this.uid = uid;
		this.fragment = fragment;
		init();
		// init restored the feed's continuation; a wall starts at its first post.
		offset = 0;
		setEmptyLabel(R.string.wall_empty);
	}

	@Override
	protected void addHeaderViews() {
		header = inflate(getContext(), R.layout.profile_header, null);
		// Adding the header as not selectable keeps taps on it from acting as list item clicks.
		list.addHeaderView(header, null, false);
		header.findViewById(R.id.profile_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the user's own page the tap opens the photo update dialog. On another user's
				// page it opens their profile photos, and on a group's page it does nothing.
				if (uid == Global.uid)
					fragment.showUpdatePhotoDlg();
				else if (uid > 0)
					openProfilePhotos();
			}
		});
		header.findViewById(R.id.profile_status).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the owner can open the status screen; on other pages the tap is ignored.
				if (uid != Global.uid)
					return;
				Intent intent = new Intent(getContext(), StatusActivity.class);
				intent.putExtra("status", status);
				intent.putExtra("can_edit", true);
				fragment.startActivityForResult(intent, STATUS_RESULT);
			}
		});
		((PhotoFeedView) header.findViewById(R.id.profile_photo_feed)).setOnPhotoClickListener(new PhotoFeedView.OnPhotoClickListener() {
			@Override
			public void onPhotoClick(int index) {
				Bundle args = new Bundle();
				// The Bundle needs an ArrayList, so the array is copied into one.
				args.putParcelableArrayList("list", new ArrayList<Photo>(Arrays.asList(photos)));
				args.putInt("position", index);
				// the viewer pages on through the owner's photos
				args.putInt("all_uid", uid);
				args.putInt("total", counters[GetWallInfo.COUNTER_PHOTOS]);
				args.putInt("orientation", getResources().getConfiguration().orientation);
				Navigate.to("PhotoViewerFragment", args, (Activity) getContext(), true, -1, -1);
			}
		});
		counter(R.id.profile_friends, "FriendsFragment", "uid", uid);
		counter(R.id.profile_followers, "UserListFragment", "uid", uid);
		// Example: for group -42, the members screen gets gid 42.
		counter(R.id.profile_members, "UserListFragment", "gid", -uid);
		counter(R.id.profile_photos, "PhotoAlbumsListFragment", "uid", uid);
		counter(R.id.profile_videos, "VideoListFragment", "uid", uid);
		counter(R.id.profile_audios, "AudioListFragment", "uid", uid);
		counter(R.id.profile_docs, "DocumentsFragment", "oid", uid);
	}

	/** A tap on the counter opens the screen with the owner id under key, and the names it shows. */
	private void counter(final int id, final String screen, final String key, final int owner) {
		header.findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt(key, owner);
				// names is read at tap time, so titles follow the latest GetWallInfo reply.
				if (id == R.id.profile_friends || id == R.id.profile_photos)
					args.putCharSequence("title", names[0]);
				if (id == R.id.profile_photos)
					args.putCharSequence("user_name_ins", nameIns());
				if (id == R.id.profile_videos)
					args.putCharSequence("username_ins", nameIns());
				if (id == R.id.profile_audios)
					args.putCharSequence("username", names[0]);
				// Followers and members both open UserListFragment; the type number and title tell
				// it which list to show.
				if (id == R.id.profile_followers) {
					args.putInt("type", 5);
					args.putCharSequence("title", getResources().getString(R.string.followers));
				}
				if (id == R.id.profile_members) {
					args.putInt("type", 1);
					args.putCharSequence("title", getResources().getString(R.string.members));
				}
				Navigate.to(screen, args, (Activity) getContext());
			}
		});
	}

	/** The name in the instrumental case the screens' titles take; a group has only its name. */
	private String nameIns() {
		// Example: a user's {name, instrumental, genitive} gives index 1, and a group's
		// one-element array gives index 0.
		return names[names.length > 1 ? 1 : 0];
	}

	public void loadInitial() {
		// Both requests run at once. Each callback fills its own part, so neither waits for the
		// other.
		loadInfo();
		loadData(false);
	}

	private void loadInfo() {
		new GetWallInfo(uid).setCallback(new GetWallInfo.Callback() {
			@Override
			public void success(String[] names, String photo, String subtitle, String location, boolean online, boolean canPost, boolean isSelf, Photo[] photos, int[] counters, HashMap<String, String> info) {
				ProfileView.this.names = names;
				ProfileView.this.canPost = canPost;
				ProfileView.this.photos = photos;
				ProfileView.this.counters = counters;
				ProfileView.this.info = info;
				// the slot carries is_admin for a group
				isAdmin = isSelf;
				// Set before the header is filled; the menu redraw at the end of this callback
				// then shows the items that info allows.
				infoLoaded = true;
				// a group's reply has its status in the subtitle slot and its type in the location slot
				if (uid < 0) {
					setStatus(subtitle);
					subtitle = location;
					// After the swap, the subtitle line shows the group's type and the location
					// line shows its "place" entry.
					location = info.get("place");
				}
				text(R.id.profile_name, names[0]);
				text(R.id.profile_subtitle, subtitle);
				text(R.id.profile_location, location);
				header.findViewById(R.id.profile_online).setVisibility(online ? VISIBLE : GONE);
				setUserPhoto(photo);
				PhotoFeedView feed = (PhotoFeedView) header.findViewById(R.id.profile_photo_feed);
				feed.setPhotos(photos);
				// The photo strip is hidden for an owner with no photos.
				feed.setVisibility(photos.length > 0 ? VISIBLE : GONE);
				// Users get friends and followers, groups get members and documents. Counters not
				// filled here keep the layout's text and visibility.
				if (uid > 0) {
					count(R.id.profile_friends, R.array.profile_friends, GetWallInfo.COUNTER_FRIENDS);
					count(R.id.profile_followers, R.array.profile_followers, GetWallInfo.COUNTER_FOLLOWERS);
				} else {
					count(R.id.profile_members, R.array.profile_members, GetWallInfo.COUNTER_GROUP_MEMBERS);
					count(R.id.profile_docs, R.array.profile_docs, GetWallInfo.COUNTER_DOCS);
				}
				count(R.id.profile_photos, R.array.profile_photos, GetWallInfo.COUNTER_PHOTOS);
				count(R.id.profile_videos, R.array.profile_videos, GetWallInfo.COUNTER_VIDEOS);
				count(R.id.profile_audios, R.array.profile_audios, GetWallInfo.COUNTER_AUDIOS);
				((SherlockFragmentActivity) getContext()).supportInvalidateOptionsMenu();
			}

			@Override
			public void fail(int ecode, String emsg) {
				showError(ecode);
			}
		}).exec(this);
	}

	private void text(int id, String s) {
		TextView tv = (TextView) header.findViewById(id);
		tv.setText(s);
		// Null or empty text hides the line rather than leaving a blank gap.
		tv.setVisibility(s != null && s.length() > 0 ? VISIBLE : GONE);
	}

	/** Shows the counter's number with its label; a zero hides it. */
	private void count(int id, int labels, int counter) {
		TextView tv = (TextView) header.findViewById(id);
		// Global.langPlural builds the text from the labels array and the count.
		tv.setText(Global.langPlural(labels, counters[counter], getResources()));
		tv.setVisibility(counters[counter] > 0 ? VISIBLE : GONE);
	}

	/** The status line: the user's own shows a hint to set one when it is empty. */
	private void setStatus(String s) {
		status = s == null ? "" : s;
		TextView tv = (TextView) header.findViewById(R.id.profile_status);
		// An empty status on someone else's page, or on a group's, goes through text and hides the
		// line.
		if (status.length() == 0 && uid == Global.uid) {
			tv.setText(R.string.profile_set_status);
			tv.setVisibility(VISIBLE);
		} else {
			text(R.id.profile_status, status);
		}
	}

	@Override
	public void loadData(final boolean refresh) {
		// Only one wall request runs at a time; a load or pull that starts while one is running is
		// dropped. fail clears the flag here.
		if (dataLoading)
			return;
		dataLoading = true;
		if (refresh) {
			offset = 0;
			// A refresh also reloads the header, so the counters and menu follow the new data.
			loadInfo();
		}
		// The last argument is true only for the first page, the one whose reply carries the
		// status read below.
		new WallGet(uid, offset, 20, false, offset == 0).setCallback(new WallGet.Callback() {
			@Override
			public void success(ArrayList<NewsEntry> entries, int total, Object st) {
				// a user's status comes with the first page; a playing track shows as its name
				if (offset == 0 && uid > 0) {
					// st is either an AudioFile or a String. Artist "A" and title "B" show as "A –
					// B", and a null string shows as empty. A group's status comes from
					// GetWallInfo instead.
					if (st instanceof AudioFile)
						setStatus(((AudioFile) st).artist + " – " + ((AudioFile) st).title);
					else
						setStatus((String) st);
				}
				// a wall page is shown whole, so nothing is kept back for NewsView's preloading
				onDataLoaded(entries, refresh);
				// Example: with total 45, the offset becomes 20, 40, then 60. After the third
				// page, 60 is not below 45, so loading stops and the footer's first child hides.
				offset += 20;
				moreAvailable = offset < total;
				footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : GONE);
			}

			@Override
			public void fail(int ecode, String emsg) {
				dataLoading = false;
				// Ends the pull-to-refresh state before the error is shown.
				if (refresh)
					list.refreshDone();
				onError(ecode, emsg);
			}
		}).exec(this);
	}

	@Override
	protected boolean canHideFromFeed() {
		return false;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!infoLoaded)
			return;
		inflater.inflate(R.menu.profile, menu);
		// A pending join request counts as membership, so such a group offers leave instead of
		// join.
		boolean member = info.containsKey("is_member") || info.containsKey("request");
		// Add friend shows only on another user's page, when "_is_friend" is absent and no request
		// was sent from this view.
		menu.findItem(R.id.add_friend).setVisible(uid > 0 && uid != Global.uid && !info.containsKey("_is_friend") && !friendRequested);
		menu.findItem(R.id.join_group).setVisible(uid < 0 && !member);
		menu.findItem(R.id.leave_group).setVisible(uid < 0 && member);
		menu.findItem(R.id.newpost).setVisible(canPost);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add_friend) {
			new FriendsAdd(uid, null).setCallback(new FriendsAdd.Callback() {
				@Override
				public void success(int uid, int result) {
					friendRequested = true;
					Toast.makeText(getContext(), R.string.friend_req_sent, Toast.LENGTH_SHORT).show();
					((SherlockFragmentActivity) getContext()).supportInvalidateOptionsMenu();
				}

				@Override
				public void fail(int ecode, String emsg) {
					showError(ecode);
				}
			}).wrapProgress(getContext()).exec(this);
			return true;
		}
		if (item.getItemId() == R.id.join_group) {
			new GroupsJoin(-uid, false).setCallback(new GroupsJoin.Callback() {
				@Override
				public void success() {
					// Marking membership locally and redrawing the menu swaps join for leave
					// without reloading the page.
					info.put("is_member", "1");
					Toast.makeText(getContext(), R.string.group_joined, Toast.LENGTH_SHORT).show();
					((SherlockFragmentActivity) getContext()).supportInvalidateOptionsMenu();
				}

				@Override
				public void fail(int ecode, String emsg) {
					showError(ecode);
				}
			}).wrapProgress(getContext()).exec(this);
			return true;
		}
		if (item.getItemId() == R.id.leave_group) {
			new GroupsLeave(-uid).setCallback(new GroupsLeave.Callback() {
				@Override
				public void success() {
					// Both keys are removed so the member test in onCreateOptionsMenu turns false.
					info.remove("is_member");
					info.remove("request");
					Toast.makeText(getContext(), R.string.group_left, Toast.LENGTH_SHORT).show();
					((SherlockFragmentActivity) getContext()).supportInvalidateOptionsMenu();
				}

				@Override
				public void fail(int ecode, String emsg) {
					showError(ecode);
				}
			}).wrapProgress(getContext()).exec(this);
			return true;
		}
		if (item.getItemId() == R.id.newpost) {
			Intent intent = new Intent(getContext(), NewPostActivity.class);
			// Passes this page's owner id, which is negative for a group.
			intent.putExtra("uid", uid);
			getContext().startActivity(intent);
			return true;
		}
		return false;
	}

	/** Gets the results of the screens this view opens through its fragment. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit leaves the shown status as it was.
		if (requestCode == STATUS_RESULT && resultCode == Activity.RESULT_OK)
			setStatus(data.getStringExtra("status"));
	}

	public void setUserPhoto(String url) {
		ImageView iv = (ImageView) header.findViewById(R.id.profile_photo);
		// The URL goes into the tag before the view is handed to the loader. The placeholder is a
		// user or a group one, chosen by the sign of uid.
		iv.setTag(url);
		iv.setImageResource(uid > 0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
		loader.add(iv, true, 0);
	}

	/** -1 is a failed connection, any other code the server's error. */
	private void showError(int ecode) {
		Toast.makeText(getContext(), ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
	}

	/** Opens the viewer on the owner's profile photos. */
	public void openProfilePhotos() {
		// Asks for the first 100 photos of the profile album; an empty reply opens nothing.
		new PhotosGet(uid, PROFILE_ALBUM, 0, 100).setCallback(new PhotosGet.Callback() {
			@Override
			public void success(int total, Vector<Photo> result) {
				if (result.size() == 0)
					return;
				Bundle args = new Bundle();
				args.putParcelableArrayList("list", new ArrayList<Photo>(result));
				// The album, owner and total go along with this first page of up to 100 photos.
				args.putInt("aid", PROFILE_ALBUM);
				args.putInt("oid", uid);
				args.putInt("total", total);
				Navigate.to("PhotoViewerFragment", args, (Activity) getContext(), true, -1, -1);
			}

			@Override
			public void fail(int ecode, String emsg) {
				showError(ecode);
			}
		}).wrapProgress(getContext()).exec(this);
	}
}
