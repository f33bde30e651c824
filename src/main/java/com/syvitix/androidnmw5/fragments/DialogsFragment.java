/*
 * Lists the conversations that Messages.getDialogs returns and rebuilds the list on every
 * ACTION_CHANGED broadcast from the cache. onAttach builds the views, registers the receiver,
 * shows the cache at once and then calls Messages.update, whose broadcast brings in newer data.
 * Avatars load on background threads into the photos map keyed by URL, and the adapter reads them
 * from there. Starting a conversation opens CreateChatFragment in a wrapper activity once or twice
 * and ends in openChat.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.DialogEntry;
import com.syvitix.androidnmw5.FragmentWrapperActivity;
import com.syvitix.androidnmw5.ImageCache;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.MessagesCreateChat;
import com.syvitix.androidnmw5.data.Messages;
import com.syvitix.androidnmw5.ui.DialogEntryView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The conversations, newest first, from the message cache, which it brings up to date when it
 * opens. A tap opens the conversation; the menu starts a new one through CreateChatFragment.
 */
public class DialogsFragment extends SherlockFragment {
	/**
	 * Request codes: PICK_USER for the single pick, PICK_USERS for the several-user pick.
	 */
	private static final int PICK_USER=1, PICK_USERS=2;
	private FrameLayout contentView;
	private ListView list;
	private TextView emptyView;
	private ArrayList<DialogEntry> dialogs=new ArrayList<DialogEntry>();
	private BaseAdapter adapter;
	/**
	 * Bitmaps keyed by photo URL, changed only on the UI thread and never cleared while the
	 * fragment lives.
	 */
	private HashMap<String, Bitmap> photos=new HashMap<String, Bitmap>();

	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			reload();
		}
	};

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		act.setTitle(R.string.messages);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		contentView=new FrameLayout(act);
		contentView.setBackgroundColor(0xffffffff);
		list=new ListView(act);
		list.setAdapter(adapter=new DialogsAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				openChat(dialogs.get(pos).profile);
			}
		});
		contentView.addView(list);
		emptyView=new TextView(act);
		emptyView.setText(R.string.no_messages);
		emptyView.setTextColor(0xff777777);
		emptyView.setGravity(android.view.Gravity.CENTER);
		contentView.addView(emptyView);
		// Only senders holding the given permission can reach this receiver.
		VKApplication.context.registerReceiver(receiver, new IntentFilter(Messages.ACTION_CHANGED), "com.syvitix.androidnmw5.permission.ACCESS_DATA", null);
		setHasOptionsMenu(true);
		reload();
		// Runs after the first reload, so cached conversations show before the server is asked.
		Messages.update();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		VKApplication.context.unregisterReceiver(receiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return contentView;
	}

	private void reload(){
		// The field is replaced with the returned list; the adapter reads it on every call.
		dialogs=Messages.getDialogs();
		emptyView.setVisibility(dialogs.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		for(final DialogEntry e:dialogs){
			// Skips missing, non-http and already loaded photos.
			if(e.profile.photo==null || !e.profile.photo.startsWith("http") || photos.containsKey(e.profile.photo))
				continue;
			new Thread(new Runnable(){
				public void run(){
					final Bitmap b=ImageCache.get(e.profile.photo);
					// Posted to the list so that photos and the adapter are changed on the UI
					// thread.
					if(b!=null && list!=null)
						list.post(new Runnable(){
							public void run(){
								photos.put(e.profile.photo, b);
								adapter.notifyDataSetChanged();
							}
						});
				}
			}).start();
		}
	}

	private void openChat(UserProfile p){
		Bundle args=new Bundle();
		// For a chat the uid is already 2000000000 plus the chat id, so ChatFragment gets its peer
		// directly.
		args.putInt("id", p.uid);
		args.putString("title", p.fullName);
		args.putString("photo", p.photo);
		Navigate.to("ChatFragment", args, getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		MenuItem item=menu.add(0, R.id.new_conversation, 0, R.string.new_conversation);
		// Shown in the action bar when there is room.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.new_conversation){
			pickUsers(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void pickUsers(boolean chat){
		Bundle args=new Bundle();
		args.putBoolean("chat", chat);
		Intent intent=new Intent(getActivity(), FragmentWrapperActivity.class);
		intent.putExtra("class", "CreateChatFragment");
		intent.putExtra("args", args);
		// The chat flag picks the request code, which tells the two results apart.
		startActivityForResult(intent, chat ? PICK_USERS : PICK_USER);
	}

	/**
	 * One picked "user" opens that conversation; the header of the single pick (result 1) asks
	 * for several; several "users" make a chat, opened once created.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data){
		if(reqCode==PICK_USER && resCode==1){
			pickUsers(true);
		}else if(reqCode==PICK_USER && resCode==Activity.RESULT_OK){
			openChat(data.getParcelableExtra("user"));
		}else if(reqCode==PICK_USERS && resCode==Activity.RESULT_OK){
			final ArrayList<UserProfile> users=data.getParcelableArrayListExtra("users");
			new MessagesCreateChat(users, null).setCallback(new MessagesCreateChat.Callback(){
				public void success(int chatId){
					UserProfile p=new UserProfile();
					// Example: chat id 12 gives peer 2000000012.
					p.uid=2000000000+chatId;
					p.fullName="";
					for(UserProfile u:users)
						p.fullName+=(p.fullName.length()>0 ? ", " : "")+u.firstName;
					// Added to the cache so that the new chat has a profile there.
					Messages.addPeer(p);
					openChat(p);
				}
				public void fail(int errorCode, String errorMessage){
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getActivity()).exec(getActivity());
		}
	}

	private class DialogsAdapter extends BaseAdapter{
		public int getCount(){
			return dialogs.size();
		}
		public Object getItem(int pos){
			return dialogs.get(pos);
		}
		public long getItemId(int pos){
			return pos;
		}
		public View getView(int pos, View view, ViewGroup parent){
			// Reuses the recycled view when it is already a DialogEntryView.
			DialogEntryView v=view instanceof DialogEntryView ? (DialogEntryView) view : new DialogEntryView(getActivity());
			DialogEntry e=dialogs.get(pos);
			v.setData(e, false);
			// Null until the avatar is in photos; the next notify fills it in.
			v.setBitmap(e.profile.photo!=null ? photos.get(e.profile.photo) : null, 0);
			return v;
		}
	}
}
