/*
 * Shows a pull-to-refresh list of incoming friend requests, followed by a section of suggested
 * users. Requests load in pages of 20 while fewer are held than LongPollService.numFriendRequests;
 * after that, suggestions are fetched once. Each row offers add and decline buttons: a tap sets
 * the entry's state, flips the row to a result message and sends the matching API call, and a
 * failed call is handed to Cache. The lists reqs and suggestions are shared by two adapters: the
 * section adapter that builds rows, and the photo adapter that feeds the image loader one flat
 * index space. Nothing loads until loadData runs, either from the host, a pull-to-refresh or a
 * scroll to the last item.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syvitix.androidnmw5.api.FriendRequest;
import com.syvitix.androidnmw5.api.FriendsAdd;
import com.syvitix.androidnmw5.api.FriendsDelete;
import com.syvitix.androidnmw5.api.FriendsDeleteAllRequests;
import com.syvitix.androidnmw5.api.FriendsGetRequests;
import com.syvitix.androidnmw5.api.FriendsGetSuggestions;
import com.syvitix.androidnmw5.cache.Cache;
import com.syvitix.androidnmw5.data.Friends;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.MultiSectionAdapter;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FriendRequestsView extends FrameLayout implements View.OnClickListener, RefreshableListView.OnRefreshListener {

	/**
	 * Passed to every sendBroadcast here, so only receivers holding this permission get the
	 * counter-change intents.
	 */
	private static final String PERMISSION="com.syvitix.androidnmw5.permission.ACCESS_DATA";
	/**
	 * Section 0 of the list: requests loaded so far, in server order, with no uid appearing twice.
	 */
	private ArrayList<FriendRequest> reqs=new ArrayList<FriendRequest>();
	private ListImageLoaderWrapper imgLoader;
	private Vector<View> visibleViews=new Vector<View>();
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	private FrameLayout footerView;
	private ProgressBar bigProgress;
	private Button markAllViewedBtn;
	private TextView noReqsView;
	/**
	 * moreAvailable gates paging from onScrolledToLastItem; refreshing makes the next fetch start
	 * at offset 0 and replace what is held.
	 */
	private boolean dataLoading=false, moreAvailable=false, refreshing=false;
	RefreshableListView list;
	/**
	 * Unix seconds of the last successful load, read by getLastUpdatedTime; it starts at
	 * construction time.
	 */
	private int lastUpdate=(int)(System.currentTimeMillis()/1000L);
	/**
	 * Section 1: suggested users wrapped as FriendRequest, so their rows share the request layout
	 * and click handling.
	 */
	ArrayList<FriendRequest> suggestions=new ArrayList<FriendRequest>();

	public FriendRequestsView(Context context){
		super(context);
		init();
	}
	public FriendRequestsView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	public FriendRequestsView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Builds the children of the frame: the list with a footer, the empty-state text and a central
	 * spinner. The footer stacks a small spinner (child 0) under the mark-all button; loadData
	 * toggles the spinner as child 0, so the order of addView here matters.
	 */
	private void init(){
		setBackgroundColor(0xffe5e5e5);
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setBackgroundResource(R.drawable.bottom_shadow);
		footerView.setPadding(Global.scale(7), Global.scale(10), Global.scale(7), Global.scale(7));
		footerView.addView(pb);
		footerView.setVisibility(View.GONE);
		Button btn=new Button(getContext());
		btn.setText(R.string.friend_reqs_mark_viewed);
		btn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		footerView.addView(btn);
		btn.setVisibility(View.INVISIBLE);
		markAllViewedBtn=btn;
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				markAllAsViewed();
			}
		});
		list=new RefreshableListView(getContext());
		list.addFooterView(footerView);
		list.setAdapter(new FriendRequestsAdapter());
		list.setDivider(null);
		if(Build.VERSION.SDK_INT<11)
			list.setBackgroundColor(0xffe5e5e5);
		// A cache color hint matching the background keeps scrolled rows from drawing a different
		// fade color.
		list.setCacheColorHint(0xffe5e5e5);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnRefreshListener(this);
		list.setSelector(R.drawable.highlight_post);
		list.setDrawSelectorOnTop(true);
		addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id){
				Bundle args=new Bundle();
				// The item id comes from FriendRequestsAdapter.getItemId, which is the profile
				// uid, so a tap opens that user's profile.
				args.putInt("id", (int)id);
				Navigate.to("ProfileFragment", args, (Activity)getContext());
			}
		});
		// Starts false so a scroll to the end cannot trigger a fetch before the first page is in.
		moreAvailable=false;
		// The loader asks FriendReqPhotosAdapter which photos each row needs; reaching the last
		// item pages in more data only while moreAvailable holds.
		imgLoader=new ListImageLoaderWrapper(new FriendReqPhotosAdapter(), list, new ListImageLoaderWrapper.Listener(){
			@Override
			public void onScrollStopped(){
			}
			@Override
			public void onScrollStarted(){
			}
			@Override
			public void onScrolledToLastItem(){
				if(moreAvailable)
					loadData();
			}
		});

		// message for 'no friend requests'
		noReqsView=new TextView(getContext());
		noReqsView.setTextColor(0xff777777);
		noReqsView.setText(R.string.no_friend_requests);
		noReqsView.setTextSize(17f);
		noReqsView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noReqsView.setLayoutParams(lparams);
		noReqsView.setVisibility(View.GONE);
		addView(noReqsView);
		
		// Visible from the start; the first load's success or failure hides it.
		bigProgress=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
	}

	/**
	 * Picks what to fetch: while fewer requests are held than the counter, the next page of 20 at
	 * offset reqs.size() (0 when refreshing); otherwise the suggestions. Example: counter 45 and
	 * 40 held fetches offset 40, count 20; counter 45 and 45 held fetches suggestions.
	 */
	public void loadData(){
		dataLoading=true;
		if(reqs.size()<LongPollService.numFriendRequests){
			new FriendsGetRequests(refreshing ? 0 : reqs.size(), 20).setCallback(new FriendsGetRequests.Callback(){
				@Override
				public void success(final ArrayList<FriendRequest> reqs){
					// The callback results are applied through post, so lists and views are
					// touched from the view's own thread.
					post(new Runnable(){
						@Override
						public void run(){
							Global.showViewAnimated(bigProgress, false, 300);
							// The first page or a refresh replaces everything, and suggestions are
							// cleared too so they follow the fresh requests.
							if(FriendRequestsView.this.reqs.size()==0 || refreshing){
								FriendRequestsView.this.reqs.clear();
								suggestions.clear();
							}
							// Drops uids already held or repeated within the page. Example: held 5
							// and 7, page 7, 9, 9 gives toDisplay with just 9.
							ArrayList<FriendRequest> toDisplay=new ArrayList<FriendRequest>();
							ArrayList<Integer> ids=new ArrayList<Integer>();
							for(FriendRequest req:FriendRequestsView.this.reqs){
								ids.add(req.profile.uid);
							}
							for(FriendRequest req:reqs){
								if(!ids.contains(req.profile.uid)){
									ids.add(req.profile.uid);
									toDisplay.add(req);
								}
							}
							FriendRequestsView.this.reqs.addAll(toDisplay);
							lastUpdate=(int)(System.currentTimeMillis()/1000L);
							updateList();
							imgLoader.updateImages();
							dataLoading=false;
							// True only for a non-empty page when the counter is at most 100 or
							// more remain. Example: counter 30, 30 held, page of 10 gives true,
							// and the next loadData goes to suggestions; counter 150 with 150 held
							// gives false.
							moreAvailable=reqs.size()>0 && (LongPollService.numFriendRequests<=100 || LongPollService.numFriendRequests>FriendRequestsView.this.reqs.size());
							Log.i("vk", "more="+moreAvailable+" ["+LongPollService.numFriendRequests+" | "+FriendRequestsView.this.reqs.size()+"]");
							// The mark-all button only appears once every request is loaded (an empty
							// page, or as many as the counter) and more than 10 are listed. moreAvailable
							// cannot tell, as it stays true for the suggestions that come after.
							boolean allLoaded=reqs.size()==0 || FriendRequestsView.this.reqs.size()>=LongPollService.numFriendRequests;
							markAllViewedBtn.setVisibility(allLoaded && FriendRequestsView.this.reqs.size()>10 ? View.VISIBLE : View.INVISIBLE);
							// The footer spinner shows only while another page is expected.
							footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.INVISIBLE);
							footerView.setVisibility(FriendRequestsView.this.reqs.size()>0 ? View.VISIBLE : View.INVISIBLE);
							updateEmpty();
							if(refreshing){
								list.refreshDone();
								refreshing=false;
							}
						}
					});
				}
				@Override
				public void fail(int ecode, String emsg){
					post(new Runnable(){
						@Override
						public void run(){
							// Lists stay as they were, so a retry asks for the same offset again.
							bigProgress.setVisibility(View.GONE);
							dataLoading=false;
							if(refreshing){
								list.refreshDone();
								refreshing=false;
							}
							Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).exec(this);
		}else{
			// Fetches suggestions, which always fill section 1 below the requests.
			new FriendsGetSuggestions().setCallback(new FriendsGetSuggestions.Callback(){
				@Override
				public void success(final ArrayList<UserProfile> users){
					post(new Runnable(){
						@Override
						public void run(){
							// Without a refresh, new suggestions are appended to those already
							// held.
							if(refreshing){
								suggestions.clear();
							}
							for(UserProfile p:users){
								FriendRequest req=new FriendRequest();
								req.profile=p;
								// The university becomes the row's info line.
								req.info=p.university;
								suggestions.add(req);
							}
							lastUpdate=(int)(System.currentTimeMillis()/1000L);
							updateList();
							// Suggestions come in a single call, so scrolling fetches nothing more
							// until a refresh.
							moreAvailable=false;
							updateEmpty();
							if(refreshing){
								list.refreshDone();
								refreshing=false;
							}
							bigProgress.setVisibility(View.GONE);
							footerView.getChildAt(0).setVisibility(View.INVISIBLE);
							dataLoading=false;
						}
					});
				}
				@Override
				public void fail(int ecode, String emsg){
					post(new Runnable(){
						@Override
						public void run(){
							bigProgress.setVisibility(View.GONE);
							dataLoading=false;
							if(refreshing){
								list.refreshDone();
								refreshing=false;
							}
							Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).exec(this);
		}
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter because of the footer, so the section adapter
	 * is unwrapped to notify it; posting defers this to the view's queue.
	 */
	public void updateList(){
		post(new Runnable(){
			@Override
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)FriendRequestsView.this.list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				imgLoader.updateImages();
			}
		});
	}

	/**
	 * Clears every request on the server. On success, each entry still pending (state 0) is shown
	 * as declined (state 3), and entries already answered keep their result.
	 */
	private void markAllAsViewed(){
		new FriendsDeleteAllRequests().setCallback(new FriendsDeleteAllRequests.Callback(){
			@Override
			public void success(){
				for(FriendRequest r:reqs){
					if(r.state==0)
						r.state=3;
				}
				updateList();
				// Hides the footer and with it the mark-all button and the paging spinner.
				footerView.setVisibility(View.GONE);
				// Nothing is pending any more: the counter, the tab's badge and the menu's follow.
				LongPollService.numFriendRequests=0;
				getContext().sendBroadcast(new Intent("com.syvitix.androidnmw5.FRIEND_REQUESTS_CHANGED"), PERMISSION);
				getContext().sendBroadcast(new Intent("com.syvitix.androidnmw5.COUNTERS_UPDATED"), PERMISSION);
			}
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}

	@Override
	public void onClick(View v){
		int uid=(Integer)((View)v.getTag(R.id.freqs_tag_parent)).getTag();
		FriendRequest match=null;
		boolean matchIsSuggestion=false;
		for(FriendRequest req:reqs){
			if(req.profile.uid==uid){
				match=req;
				break;
			}
		}
		if(match==null){
			for(FriendRequest req:suggestions){
				if(req.profile.uid==uid){
					match=req;
					matchIsSuggestion=true;
					break;
				}
			}
		}
		// A row already answered or being answered takes no second tap.
		if(match==null || match.state!=0)
			return;
		final FriendRequest req=match;
		final boolean isSuggestion=matchIsSuggestion;
		// Read now: by the time the reply comes, the row view may show another entry.
		final boolean isReq=!isSuggestion;
		// States are 0 pending, 1 in progress, 2 added or sent, 3 declined; getView shows flipper
		// child 0, 1 or 2 for them.
		req.state=1;
		if("add".equals(v.getTag().toString())){
			req.state=2;
			animateStateTransition((View)v.getTag(R.id.freqs_tag_parent), true, isSuggestion);
			// Both sections use the same add call; only a row from the requests section makes a
			// friend.
			new FriendsAdd(uid, null).setCallback(new FriendsAdd.Callback(){
				@Override
				public void success(int uid, int result){
					// Only rows from the requests section make a friend, lower the pending counter
					// and broadcast the change. A suggestion only gets a request sent.
					if(isReq){
						Friends.add(req.profile);
						countAnswered();
					}
				}
				@Override
				public void fail(int ecode, String emsg){
					// A failed call is stored through Cache.putApiRequest under its method name
					// with the uid, and the row keeps its result state.
					HashMap<String, String> args=new HashMap<String, String>();
					args.put("uid", uid+"");
					Cache.putApiRequest("friends.add", args);
				}
			}).exec(this);
		}
		// Here the row flips before state becomes 3; the flip reads isSuggestion, not the state.
		if("decline".equals(v.getTag().toString())){
			animateStateTransition((View)v.getTag(R.id.freqs_tag_parent), false, isSuggestion);
			req.state=3;
			new FriendsDelete(uid).setCallback(new FriendsDelete.Callback(){
				@Override
				public void success(int uid, int result){
					if(isReq)
						countAnswered();
				}
				@Override
				public void fail(int ecode, String emsg){
					HashMap<String, String> args=new HashMap<String, String>();
					args.put("uid", uid+"");
					Cache.putApiRequest("friends.delete", args);
				}
			}).exec(this);
		}
	}
	
	/** One pending request fewer: the counter goes down and the screens that show it hear so. */
	private void countAnswered(){
		// The guard keeps the counter from going below zero.
		if(LongPollService.numFriendRequests>0)
			LongPollService.numFriendRequests--;
		getContext().sendBroadcast(new Intent("com.syvitix.androidnmw5.FRIEND_REQUESTS_CHANGED"), PERMISSION);
		getContext().sendBroadcast(new Intent("com.syvitix.androidnmw5.COUNTERS_UPDATED"), PERMISSION);
	}

	/** "No friend requests" shows when neither requests nor suggestions are listed. */
	private void updateEmpty(){
		noReqsView.setVisibility(reqs.isEmpty() && suggestions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the row's result text and shows flipper child 2. An accepted suggestion reads as sent,
	 * an accepted request as accepted, and a decline reads the same in both sections. The push
	 * animations set in getView play on this switch.
	 */
	private void animateStateTransition(View view, boolean accepted, boolean isSuggestion){
		ViewFlipper flipper=(ViewFlipper)view.findViewById(R.id.friend_req_flipper);
		TextView t=(TextView)flipper.findViewById(R.id.friend_req_result_text);
		int resId=isSuggestion ? (accepted ? R.string.friend_req_sent : R.string.friend_req_declined) : (accepted ? R.string.friend_req_accepted : R.string.friend_req_declined);
		t.setText(resId);
		((TextView) flipper.findViewById(R.id.friend_req_result_text)).setTextColor(0xff999999);
		flipper.setDisplayedChild(2);
	}

	/**
	 * Maps indexes 0 to 4 onto the five mutual-friend thumbnails; any other index gives null.
	 */
	private ImageView getMImageView(int index, View view){
		ImageView img=null;
		switch(index){
			case 0:
				img=(ImageView) view.findViewById(R.id.friend_req_mf1);break;
			case 1:
				img=(ImageView) view.findViewById(R.id.friend_req_mf2);break;
			case 2:
				img=(ImageView) view.findViewById(R.id.friend_req_mf3);break;
			case 3:
				img=(ImageView) view.findViewById(R.id.friend_req_mf4);break;
			case 4:
				img=(ImageView) view.findViewById(R.id.friend_req_mf5);break;
		}
		return img;
	}

	/**
	 * Section 0 binds from reqs and section 1 from suggestions; the row for each is rebound from
	 * its entry on every call.
	 */
	private class FriendRequestsAdapter extends MultiSectionAdapter{
		@Override
		public View getView(int section, int pos, View convertView){
			View view=convertView;
			// Tags and the click listener are set once, when a row is inflated; recycled rows keep
			// them and only their content is rebound.
			if(view==null){
				view=View.inflate(getContext(), R.layout.friends_req_item, null);
				view.findViewById(R.id.friend_req_btn_add).setTag("add");
				view.findViewById(R.id.friend_req_btn_add).setOnClickListener(FriendRequestsView.this);
				view.findViewById(R.id.friend_req_btn_decline).setTag("decline");
				view.findViewById(R.id.friend_req_btn_decline).setOnClickListener(FriendRequestsView.this);
				view.findViewById(R.id.friend_req_btn_add).setTag(R.id.freqs_tag_parent, view);
				view.findViewById(R.id.friend_req_btn_decline).setTag(R.id.freqs_tag_parent, view);
			}
			FriendRequest req;
			if(section==0)
				req=reqs.get(pos);
			else
				req=suggestions.get(pos);
			((TextView) view.findViewById(R.id.friend_req_name)).setText(req.profile.fullName);
			if(req.info!=null){
				((TextView) view.findViewById(R.id.friend_req_info)).setText(req.info);
				((TextView) view.findViewById(R.id.friend_req_info)).setMaxHeight(9000);
			}else{
				((TextView) view.findViewById(R.id.friend_req_info)).setMaxHeight(0);
			}
			if(req.message!=null && req.message.length()>0){
				view.findViewById(R.id.friend_req_message).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.friend_req_message)).setText(req.message);
			}else{
				view.findViewById(R.id.friend_req_message).setVisibility(View.GONE);
			}
			if(req.numMutualFriends>0){
				view.findViewById(R.id.friend_req_nmutual).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.friend_req_nmutual)).setText(Global.langPlural(R.array.num_mutual_friends_req, req.numMutualFriends, getResources()));
				// One thumbnail per mutual friend, up to five. Example: numMutualFriends 3 shows
				// mf1 to mf3 and hides mf4 and mf5.
				view.findViewById(R.id.friend_req_mf1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.friend_req_mf2).setVisibility(req.numMutualFriends>1 ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.friend_req_mf3).setVisibility(req.numMutualFriends>2 ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.friend_req_mf4).setVisibility(req.numMutualFriends>3 ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.friend_req_mf5).setVisibility(req.numMutualFriends>4 ? View.VISIBLE : View.GONE);
				for(int index=0;index<req.mutualFriends.length;index++){
					// A photo already in the loader is set at once; otherwise a placeholder stays
					// until imageLoaded fills it in.
					if(imgLoader.isAlreadyLoaded(req.mutualFriends[index].photo)){
						getMImageView(index, view).setImageBitmap(imgLoader.get(req.mutualFriends[index].photo));
					}else{
						getMImageView(index, view).setImageResource(R.drawable.user_placeholder);
					}
				}
			}else{
				view.findViewById(R.id.friend_req_nmutual).setVisibility(View.GONE);
				for(int index=0;index<5;index++){
					getMImageView(index, view).setImageResource(R.drawable.user_placeholder);
					getMImageView(index, view).setVisibility(View.GONE);
				}
			}
			// Animations are removed while the flipper jumps to the state's child, so a recycled
			// row does not animate, then restored so a later tap does.
			ViewFlipper flipper=(ViewFlipper)view.findViewById(R.id.friend_req_flipper);
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			switch(req.state){
				case 0:
					flipper.setDisplayedChild(0); break;
				case 1:
					flipper.setDisplayedChild(1); break;
				case 2:
				case 3:
					flipper.setDisplayedChild(2); break;
			}
			flipper.setInAnimation(getContext(), R.anim.push_up_in);
			flipper.setOutAnimation(getContext(), R.anim.push_up_out);
			// A state of 2 reads as accepted in the requests section and as sent among
			// suggestions.
			if(req.state==2){
				((TextView)flipper.findViewById(R.id.friend_req_result_text)).setText(section==0 ? R.string.friend_req_accepted : R.string.friend_req_sent);
			}
			if(req.state==3){
				((TextView)flipper.findViewById(R.id.friend_req_result_text)).setText(R.string.friend_req_declined);
			}
			if(imgLoader.isAlreadyLoaded(req.profile.photo)){
				((ImageView)view.findViewById(R.id.friend_req_photo)).setImageBitmap(imgLoader.get(req.profile.photo));
			}else{
				((ImageView)view.findViewById(R.id.friend_req_photo)).setImageResource(R.drawable.photo_loading);
			}
			// onClick reads this uid through the button's freqs_tag_parent tag.
			view.setTag(req.profile.uid);
			view.setTag(R.id.freqs_tag_is_req, section==0);
			return view;
		}
		@Override
		public String getSectionTitle(int section){
			// Only the suggestions section has a title.
			return section==1 ? getResources().getString(R.string.suggest_friends) : null;
		}
		@Override
		public int getSectionCount(){
			return 2;
		}
		@Override
		public int getItemCount(int section){
			switch(section){
				case 0:
					return reqs.size();
				case 1:
					return suggestions.size();
			}
			return suggestions.size();
		}
		@Override
		public long getItemId(int section, int item){
			try{
				if(section==0 && reqs.size()>0)
					return reqs.get(item).profile.uid;
				else
					return suggestions.get(item).profile.uid;
			}catch(Exception e){}
			return 0;
		}
		@Override
		public boolean isSectionHeaderVisible(int section){
			// The title shows only when both sections have entries, since it separates them.
			return reqs.size()>0 && suggestions.size()>0 && section==1;
		}
		@Override
		public void setHeaderStyle(TextView t){
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
			t.setBackgroundDrawable(null);
			t.setTypeface(Typeface.DEFAULT);
			t.setPadding(Global.scale(20), Global.scale(8), 0, 0);
			t.setTextColor(0xff898989);
			// A white one-pixel offset shadow with near-zero blur gives the title an embossed
			// look.
			t.setShadowLayer(0.0000001f, 0, Global.scale(1), 0xffffffff);
		}
	}

	/**
	 * Flattens both lists for the image loader: requests first, then one slot for the section
	 * title when both lists are non-empty, then the suggestions. Example: 3 requests and 2
	 * suggestions give 6 items; item 3 is the title, and item 4 maps to suggestions.get(4-3-1),
	 * the first one.
	 */
	private class FriendReqPhotosAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return reqs.size() + suggestions.size() + (reqs.size()>0 && suggestions.size()>0 ? 1 : 0);
		}
		@Override
		public int getImageCountForItem(int item){
			// A request has its profile photo as image 0 and a mutual friend's photo as each image
			// after it; the title slot has none and a suggestion has one.
			return item<reqs.size() ? (reqs.get(item).mutualFriends==null ? 1 : reqs.get(item).mutualFriends.length+1) : (reqs.size()>0 && item==reqs.size() ? 0 : 1);
		}
		@Override
		public String getImageURL(int item, int image){
			return item<reqs.size() ? (image==0 ? reqs.get(item).profile.photo : reqs.get(item).mutualFriends[image-1].photo) : suggestions.get(item-reqs.size()-(reqs.size()>0 ? 1 : 0)).profile.photo;
		}
		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bitmap){
			// The visible range is counted in adapter positions, and photos for rows off screen
			// are skipped; they are set again from the loader when the row is bound.
			final int vstart=list.getFirstVisiblePosition()-list.getHeaderViewsCount();
			final int vend=list.getLastVisiblePosition()-list.getHeaderViewsCount();
			if(item<vstart || item>vend)
				return;
			post(new Runnable(){
				@Override
				public void run(){
					View view=list.getChildAt(item-list.getFirstVisiblePosition()+1);
					// The child found may not be a request row, such as the section title or the
					// footer, so views without a photo are left alone.
					if(view==null || view.findViewById(R.id.friend_req_photo)==null)
						return;
					if(image==0){
						((ImageView)view.findViewById(R.id.friend_req_photo)).setImageBitmap(bitmap);
					}else{
						// Image n is the thumbnail at index n-1, since image 0 is the profile
						// photo.
						getMImageView(image-1, view).setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	@Override
	public void onRefresh(){
		refreshing=true;
		loadData();
	}

	@Override
	public String getLastUpdatedTime(){
		// Shows the time since lastUpdate in relative form, with a fallback text when lastUpdate
		// is not positive.
		return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
	}

	/**
	 * After 300 ms, removes images from the list rows and clears the loader.
	 */
	public void onPause(){
		postDelayed(new Runnable(){
			@Override
			public void run(){
				Global.removeImages(list);
				imgLoader.clear();
			}
		}, 300);
	}

	/**
	 * Reactivates the loader and invalidates the adapter, so visible rows are rebuilt and ask for
	 * their photos again.
	 */
	public void onResume(){
		imgLoader.activate();
		((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
	}

	@Override
	public void onScrolled(float offset){
		if(offset>Global.scale(10)){
			if(noReqsView.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1f, 0f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noReqsView.getVisibility()==VISIBLE)
					noReqsView.startAnimation(aa);
				if(bigProgress.getVisibility()==VISIBLE)
					bigProgress.startAnimation(aa);
				noReqsView.setTag(0);
			}
		}else{
			if(Integer.valueOf(0).equals(noReqsView.getTag())){
				AlphaAnimation aa=new AlphaAnimation(0f, 1f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noReqsView.getVisibility()==VISIBLE)
					noReqsView.startAnimation(aa);
				if(bigProgress.getVisibility()==VISIBLE)
					bigProgress.startAnimation(aa);
				noReqsView.setTag(null);
			}
		}
	}
}
