/*
 * Builds the whole conversation screen once in onAttach, and onCreateView only hands that view
 * back. The messages list is the one store that the adapter, the history loader, the senders, the
 * delete path and the upload receiver all read and change; every row is rebuilt from it in
 * getView. Outgoing texts and photos join it at once as pending messages with negative local ids.
 * They later get a server id from sendMessage or are flagged sendFailed. Each history page either
 * replaces the list or goes in front of it. Every page is written to the Messages cache with its
 * unread incoming messages set read.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.ChatUser;
import com.syvitix.androidnmw5.FragmentWrapperActivity;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.ImageCache;
import com.syvitix.androidnmw5.ImagePickerActivity;
import com.syvitix.androidnmw5.Message;
import com.syvitix.androidnmw5.Navigate;
import com.syvitix.androidnmw5.PhotoAttachment;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.StickerAttachment;
import com.syvitix.androidnmw5.ThumbAttachment;
import com.syvitix.androidnmw5.UploaderService;
import com.syvitix.androidnmw5.UserListView;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.api.MessagesAddChatUser;
import com.syvitix.androidnmw5.api.MessagesDelete;
import com.syvitix.androidnmw5.api.MessagesEditChat;
import com.syvitix.androidnmw5.api.MessagesGetChat;
import com.syvitix.androidnmw5.api.MessagesGetHistory;
import com.syvitix.androidnmw5.api.MessagesMarkAsRead;
import com.syvitix.androidnmw5.api.MessagesRemoveChatUser;
import com.syvitix.androidnmw5.api.MessagesSetActivity;
import com.syvitix.androidnmw5.cache.AddMessageAction;
import com.syvitix.androidnmw5.cache.DeleteMessageAction;
import com.syvitix.androidnmw5.cache.MessagesAction;
import com.syvitix.androidnmw5.data.Messages;
import com.syvitix.androidnmw5.ui.FlowLayout;
import com.syvitix.androidnmw5.ui.FwdMessageLevelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A conversation; activeInstance is the one on screen. The "id" argument is the peer: a user id,
 * or 2000000000 + chat id for a chat; "title" names it. It shows the cached history, then the
 * server's, pages back from the list's header, marks the incoming messages read, and sends
 * texts and photos (through UploaderService).
 */
public class ChatFragment extends SherlockFragment {
	/**
	 * Set in onResume and cleared in onPause only while it still points at this instance, so an
	 * older screen pausing after a newer one resumed does not clear the newer one.
	 */
	public static ChatFragment activeInstance;
	/**
	 * PAGE is both the size of the first cache read and the count asked for in every history
	 * request; the other two are request codes told apart in onActivityResult.
	 */
	private static final int PAGE=20, PICK_MEMBER=1, PICK_PHOTO=2;
	/**
	 * Each string becomes one button in the emoji panel that puts it into the edit field at the
	 * cursor.
	 */
	private static final String[] EMOJI={"\uD83D\uDE0A", "\uD83D\uDE03", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDE1E", "\uD83D\uDE22", "\uD83D\uDC4D", "\u2764"};
	/**
	 * Static, so local ids stay unique across every instance in the process: -1, -2, -3 and so on,
	 * never reused; being below 0 is how loadHistory and delete tell a pending message from a
	 * server one.
	 */
	private static int nextLocalID=-1;

	private int peer;
	private ArrayList<Message> messages=new ArrayList<Message>();
	/**
	 * The server's message count from the last page; the load-more header shows while fewer than
	 * this are held, and a delete lowers it by one.
	 */
	private int total;
	/**
	 * Allows one history request at a time; a call made while one is running is dropped, not
	 * queued.
	 */
	private boolean loading;
	/**
	 * Time in milliseconds of the last typing notice.
	 */
	private long lastTyping;
	private LinearLayout contentView, emojiPanel;
	private ListView list;
	private Button moreBtn;
	private EditText edit;
	private BaseAdapter adapter;

	/** Sends a pending photo message once UploaderService has its photo, or marks it not sent. */
	private BroadcastReceiver uploadReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// The id is the local id that sendPhoto put in the upload intent; every instance gets
			// every upload broadcast, so a report for another conversation finds no match and
			// changes nothing.
			int id=intent.getIntExtra("id", 0);
			for(Message m:messages){
				if(m.id!=id || !m.out)
					continue;
				if(UploaderService.ACTION_UPLOAD_DONE.equals(intent.getAction())){
					PhotoAttachment att=intent.getParcelableExtra("attachment");
					m.attachments.add(att);
					// The message keeps its local id until the send succeeds; the attachment
					// string is built from the uploaded photo's owner and id.
					sendMessage(m, "photo"+att.oid+"_"+att.pid);
				}else{
					m.sendFailed=true;
				}
				adapter.notifyDataSetChanged();
				// Ids are unique, so the first match is the only one.
				return;
			}
		}
	};

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		peer=getArguments().getInt("id");
		act.setTitle(getArguments().getString("title"));
		// Built here rather than in onCreateView because loadHistory, started at the end of this
		// method, already needs contentView for its request.
		contentView=(LinearLayout) View.inflate(act, R.layout.chat, null);
		list=(ListView) contentView.findViewById(R.id.chat_list);
		moreBtn=new Button(act);
		moreBtn.setText(R.string.load_more);
		moreBtn.setVisibility(View.GONE);
		moreBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Offset is the number of messages held, so the page asked for is the one right
				// before the oldest shown.
				loadHistory(messages.size());
			}
		});
		// Added before setAdapter, as older Android versions require; the header takes list
		// position 0 and shifts every message one place down.
		list.addHeaderView(moreBtn);
		list.setAdapter(adapter=new MessagesAdapter());
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id){
				// Subtracting the header count turns the list position back into an index into
				// messages.
				confirmDelete(messages.get(pos-list.getHeaderViewsCount()));
				return true;
			}
		});
		edit=(EditText) contentView.findViewById(R.id.chat_edit);
		edit.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void afterTextChanged(Editable s){
				// The server keeps "typing" for some seconds, so it is told at most every 5
				if(s.length()>0 && System.currentTimeMillis()-lastTyping>5000){
					lastTyping=System.currentTimeMillis();
					// Sent and not waited on; no result is read.
					new MessagesSetActivity(peer).exec();
				}
			}
		});
		contentView.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				send();
			}
		});
		emojiPanel=(LinearLayout) contentView.findViewById(R.id.chat_emoji_panel);
		for(final String e:EMOJI){
			Button b=new Button(act);
			b.setText(e);
			b.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Replaces the selected text, or inserts at the cursor when nothing is
					// selected; Math.max turns a -1 selection (no cursor) into 0, so the emoji
					// then goes at the start.
					edit.getText().replace(Math.max(edit.getSelectionStart(), 0), Math.max(edit.getSelectionEnd(), 0), e);
				}
			});
			// Width 0 with weight 1 makes the buttons share the panel width equally, one eighth
			// each for the eight strings.
			emojiPanel.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		contentView.findViewById(R.id.chat_emoji).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(emojiPanel.getVisibility()==View.VISIBLE)
					hideEmojiPopup();
				else
					emojiPanel.setVisibility(View.VISIBLE);
			}
		});
		IntentFilter filter=new IntentFilter(UploaderService.ACTION_UPLOAD_DONE);
		filter.addAction(UploaderService.ACTION_UPLOAD_FAILED);
		// Registered on the application context, so it lasts past the activity until onDestroy
		// removes it.
		VKApplication.context.registerReceiver(uploadReceiver, filter);
		setHasOptionsMenu(true);
		// The cached page shows at once; the server's newest page then replaces it through the
		// offset 0 path.
		messages.addAll(Messages.getHistory(peer, 0, PAGE));
		loadHistory(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return contentView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onAttach.
		VKApplication.context.unregisterReceiver(uploadReceiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		activeInstance=this;
	}

	@Override
	public void onPause(){
		super.onPause();
		if(activeInstance==this)
			activeInstance=null;
	}

	public void hideEmojiPopup(){
		// Null until onAttach has run; the method is public, so it can be called before that.
		if(emojiPanel!=null)
			emojiPanel.setVisibility(View.GONE);
	}

	/**
	 * Loads a page from offset (0: the newest, which replaces what is shown; more: the page before
	 * the shown ones), caches it, and marks its unread incoming messages read.
	 */
	private void loadHistory(final int offset){
		if(loading)
			return;
		loading=true;
		new MessagesGetHistory(peer, offset, PAGE).setCallback(new MessagesGetHistory.Callback(){
			public void success(int count, Vector<Message> msgs){
				loading=false;
				total=count;
				// Offset 0 means the newest page, so everything held is replaced except the
				// pending messages.
				if(offset==0){
					// the pending ones not on the server yet stay at the end
					ArrayList<Message> pending=new ArrayList<Message>();
					for(Message m:messages)
						if(m.id<0)
							pending.add(m);
					messages.clear();
					messages.addAll(msgs);
					messages.addAll(pending);
				}else{
					// An older page goes in front, keeping the list oldest first.
					messages.addAll(0, msgs);
				}
				// Example: total 45 with 40 held shows the button; once 45 are held it hides.
				moreBtn.setVisibility(messages.size()<total ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
				ArrayList<Integer> unread=new ArrayList<Integer>();
				MessagesAction[] actions=new MessagesAction[msgs.size()];
				for(int i=0;i<msgs.size();i++){
					Message m=msgs.get(i);
					// Only incoming unread messages are marked; the flag is set on the objects
					// before they are cached, so the cache stores them as read.
					if(!m.out && !m.readState){
						unread.add(m.id);
						m.readState=true;
					}
					actions[i]=new AddMessageAction(m);
				}
				// The whole page goes to the cache in one apply, read or not.
				Messages.apply(actions);
				if(unread.size()>0)
					new MessagesMarkAsRead(unread).exec();
			}
			public void fail(int ecode, String emsg){
				// Nothing is shown on failure; clearing the flag only lets the button try again.
				loading=false;
			}
		}).exec(contentView);
	}

	/** A pending outgoing message, shown at once; its id is a local one below 0. */
	private Message addPending(String text){
		Message m=Messages.blank();
		// Takes the next local id, below 0 until the server replies.
		m.id=nextLocalID--;
		m.peer=peer;
		m.sender=Global.uid;
		m.out=true;
		m.text=text;
		m.displayableText=text;
		// Seconds, the same unit as server message times.
		m.time=(int) (System.currentTimeMillis()/1000);
		messages.add(m);
		adapter.notifyDataSetChanged();
		// The header takes position 0, so the adapter count is the list position of the last
		// message, which scrolls it into view.
		list.setSelection(adapter.getCount());
		return m;
	}

	private void send(){
		String text=edit.getText().toString().trim();
		if(text.length()==0)
			return;
		// Cleared before sending, so a second tap finds an empty field and sends nothing.
		edit.setText("");
		sendMessage(addPending(text), null);
	}

	/**
	 * Sends the pending message, with the attachment ("photo<owner>_<id>") if any; it gets its id
	 * from the server, or is marked as not sent.
	 */
	private void sendMessage(final Message m, String attachment){
		// m.id is overwritten on success, so the local id is kept to remove the cache entry stored
		// under it.
		final int localID=m.id;
		// A peer above 2000000000 is a chat; for example 2000000005 goes out as chat_id 5, and any
		// other peer goes out as uid.
		APIRequest req=new APIRequest("messages.send").param(peer>2000000000 ? "chat_id" : "uid", peer>2000000000 ? peer-2000000000 : peer).param("message", m.text);
		if(attachment!=null)
			req.param("attachment", attachment);
		req.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				// optInt gives 0 when the reply has no number.
				m.id=r.optInt("response");
				// The delete runs before the add, so the cache ends with the message under its
				// server id only.
				Messages.apply(new DeleteMessageAction(localID), new AddMessageAction(m));
				adapter.notifyDataSetChanged();
			}
			public void fail(int ecode, String emsg){
				// The message stays in the list; its row shows the not-sent text in place of the
				// time.
				m.sendFailed=true;
				adapter.notifyDataSetChanged();
			}
		}).exec(contentView);
	}

	/**
	 * A picked photo: a pending message, cached so that UploaderService's report marks it, and
	 * the upload (type 5) under its local id.
	 */
	private void sendPhoto(Uri uri){
		// A photo message starts with empty text.
		Message m=addPending("");
		Messages.apply(new AddMessageAction(m));
		Intent intent=new Intent(getActivity(), UploaderService.class);
		intent.putExtra("new", true);
		// The local id goes to UploaderService, and its broadcast returns it to uploadReceiver.
		intent.putExtra("id", m.id);
		intent.putExtra("file", uri.toString());
		intent.putExtra("type", UploaderService.TYPE_MESSAGE_PHOTO);
		getActivity().startService(intent);
	}

	private void confirmDelete(final Message m){
		new VKAlertDialog.Builder(getActivity()).setMessage(R.string.delete_confirm).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int which){
				delete(m);
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private void delete(final Message m){
		// A pending message has no server copy, so it is only dropped from the list.
		if(m.id<0){
			messages.remove(m);
			adapter.notifyDataSetChanged();
			return;
		}
		new MessagesDelete(Collections.singletonList(m.id)).setCallback(new MessagesDelete.Callback(){
			public void success(){
				messages.remove(m);
				// Keeps the load-more test in step with the server count.
				total--;
				adapter.notifyDataSetChanged();
				Messages.apply(new DeleteMessageAction(m.id));
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(contentView);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		menu.add(0, R.id.chat_photo, 0, R.string.photo);
		// The member and rename items exist only for chat peers.
		if(peer>2000000000){
			menu.add(0, R.id.chat_members, 0, R.string.chat_members);
			menu.add(0, R.id.chat_rename, 0, R.string.chat_rename);
			menu.add(0, R.id.chat_add_member, 0, R.string.chat_add_member);
			menu.add(0, R.id.chat_remove_member, 0, R.string.chat_remove_member);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the chat items use this value, so it is never used for a plain user peer.
		final int chat=peer-2000000000;
		if(item.getItemId()==R.id.chat_photo){
			startActivityForResult(new Intent(getActivity(), ImagePickerActivity.class), PICK_PHOTO);
		}else if(item.getItemId()==R.id.chat_members){
			Bundle args=new Bundle();
			args.putInt("type", UserListView.TYPE_CHAT_MEMBERS);
			args.putInt("chat_id", chat);
			args.putCharSequence("title", getActivity().getTitle());
			Navigate.to("UserListFragment", args, getActivity());
		}else if(item.getItemId()==R.id.chat_rename){
			final EditText title=new EditText(getActivity());
			title.setText(getActivity().getTitle());
			new VKAlertDialog.Builder(getActivity()).setTitle(R.string.chat_rename).setView(title).setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface d, int which){
					final String t=title.getText().toString();
					new MessagesEditChat(chat, t).setCallback(new MessagesEditChat.Callback(){
						public void success(){
							// The title changes only after the server accepts the new name.
							getActivity().setTitle(t);
						}
						public void fail(int ecode, String emsg){
							Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}).exec(contentView);
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}else if(item.getItemId()==R.id.chat_add_member){
			Bundle args=new Bundle();
			// false asks CreateChatFragment for a single user, which comes back as "user" under
			// PICK_MEMBER.
			args.putBoolean("chat", false);
			Intent intent=new Intent(getActivity(), FragmentWrapperActivity.class);
			intent.putExtra("class", "CreateChatFragment");
			intent.putExtra("args", args);
			startActivityForResult(intent, PICK_MEMBER);
		}else if(item.getItemId()==R.id.chat_remove_member){
			// Members are fetched again each time, so the list is current.
			new MessagesGetChat(chat).setCallback(new MessagesGetChat.Callback(){
				public void success(final ArrayList<ChatUser> users, String title, String photo){
					String[] names=new String[users.size()];
					for(int i=0;i<names.length;i++)
						names[i]=users.get(i).user!=null ? users.get(i).user.fullName : "";
					new VKAlertDialog.Builder(getActivity()).setTitle(R.string.chat_remove_member).setItems(names, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							// Sent and not waited on; no result is shown.
							new MessagesRemoveChatUser(chat, users.get(which).user.uid).exec(contentView);
						}
					}).show();
				}
				public void fail(int ecode, String emsg){
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(contentView);
		}else{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data){
		if(reqCode==PICK_PHOTO && resCode==Activity.RESULT_OK){
			sendPhoto(data.getData());
		}else if(reqCode==PICK_MEMBER && resCode==Activity.RESULT_OK){
			UserProfile u=data.getParcelableExtra("user");
			// Chat id is the peer minus 2000000000, as in sendMessage.
			new MessagesAddChatUser(peer-2000000000, u.uid).exec(contentView);
		}
	}

	/** A message row: sender (in a chat), text, attachments, forwarded messages, state. */
	private View makeRow(Message m){
		Activity act=getActivity();
		LinearLayout row=new LinearLayout(act);
		row.setOrientation(LinearLayout.VERTICAL);
		int pad=Global.scale(8);
		// Outgoing rows get six times the padding on the left and incoming rows on the right; with
		// pad 8, outgoing is 48 left and 8 right, which pushes it to the right.
		row.setPadding(m.out ? pad*6 : pad, pad/2, m.out ? pad : pad*6, pad/2);
		// In a chat, an incoming row names its sender from the cache, or shows an empty line when
		// the profile is not there.
		if(peer>2000000000 && !m.out){
			UserProfile u=Messages.getPeer(m.sender);
			row.addView(label(act, u!=null ? u.fullName : "", 0xff4e75a4));
		}
		// Service messages show no text line.
		if(m.text!=null && m.text.length()>0 && !m.isServiceMessage)
			row.addView(label(act, m.displayableText, 0xff000000));
		if(m.attachments.size()>0){
			FlowLayout atts=new FlowLayout(act);
			for(Attachment a:m.attachments){
				// Attachments without a list view are skipped.
				View v=a.getViewForList(act);
				if(v==null)
					continue;
				String url=null;
				// A sticker uses its first image, and a thumbnail attachment uses its thumb URL;
				// others load nothing.
				if(a instanceof StickerAttachment && ((StickerAttachment) a).images.length>0)
					url=((StickerAttachment) a).images[0];
				else if(a instanceof ThumbAttachment)
					url=((ThumbAttachment) a).getThumbURL();
				if(v instanceof ImageView && url!=null)
					loadImage((ImageView) v, url);
				// A view can have only one parent and addView throws otherwise, so it is taken out
				// of any earlier row first.
				if(v.getParent()!=null)
					((ViewGroup) v.getParent()).removeView(v);
				atts.addView(v);
			}
			row.addView(atts);
		}
		for(Message.FwdMessage fm:m.fwdMessages){
			LinearLayout fwd=new LinearLayout(act){
				@Override
				protected void onMeasure(int wms, int hms){
					// The level bar takes the height of the texts beside it, not that of the list
					super.onMeasure(wms, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				}
			};
			FwdMessageLevelView level=new FwdMessageLevelView(act);
			// Each forwarded message is drawn at level 1.
			level.setLevel(1);
			fwd.addView(level, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			LinearLayout texts=new LinearLayout(act);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.addView(label(act, fm.userName!=null ? fm.userName : "", 0xff4e75a4));
			texts.addView(label(act, fm.text, 0xff000000));
			fwd.addView(texts);
			row.addView(fwd);
		}
		if(m.sendFailed)
			row.addView(label(act, getString(R.string.msg_not_sent), 0xffcc0000));
		else
			row.addView(label(act, Global.langDateShort(m.time), 0xff999999));
		// Unread messages get a tinted background.
		if(!m.readState)
			row.setBackgroundColor(0x218FA9C7);
		return row;
	}

	private static TextView label(Activity act, CharSequence text, int color){
		TextView tv=new TextView(act);
		tv.setText(text);
		tv.setTextColor(color);
		return tv;
	}

	private void loadImage(final ImageView iv, final String url){
		// Each image gets its own thread because ImageCache.get may block; the bitmap is set
		// through post on the UI thread, and a null result leaves the view as it is.
		new Thread(new Runnable(){
			public void run(){
				final Bitmap b=ImageCache.get(url);
				if(b!=null)
					iv.post(new Runnable(){
						public void run(){
							iv.setImageBitmap(b);
						}
					});
			}
		}).start();
	}

	private class MessagesAdapter extends BaseAdapter{
		public int getCount(){
			return messages.size();
		}
		public Object getItem(int pos){
			return messages.get(pos);
		}
		public long getItemId(int pos){
			// The id is just the position.
			return pos;
		}
		public View getView(int pos, View view, ViewGroup parent){
			// No view is reused; each call builds a fresh row.
			return makeRow(messages.get(pos));
		}
	}
}
