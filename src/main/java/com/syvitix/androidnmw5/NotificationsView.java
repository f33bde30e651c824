/*
 * Shows the user's notifications as a pull-to-refresh list, paging them from the server and
 * loading their images as rows come into view. Entries live in two static vectors: notifications,
 * which the list shows, and preloaded, which holds a page fetched ahead. loadData sends each
 * NotificationsGet request and routes the results into one of the two vectors.
 * onScrolledToLastItem moves preloaded entries into view and starts the next preload.
 * NotificationsImagesAdapter gives every image of an entry a fixed index, and imageLoaded uses
 * that index to put each bitmap into the visible row that getView tagged with the entry's
 * position. The flags dataLoading, preloading, preloadOnReady and moreAvailable keep this view to
 * one request at a time.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidnmw5.api.NotificationEntry;
import com.syvitix.androidnmw5.api.NotificationsGet;
import com.syvitix.androidnmw5.api.WallLike;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.OverlayTextView;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.util.Vector;

/**
 * Acts as the image loader wrapper's listener and as the list's refresh listener; the scroll start
 * and stop callbacks do nothing.
 */
public class NotificationsView extends FrameLayout implements ListImageLoaderWrapper.Listener, RefreshableListView.OnRefreshListener {

    private RefreshableListView list;
    private ListImageLoaderWrapper imgWrapper;

    private NotificationsAdapter adapter;
    /**
     * Static, so every instance shares it and it outlives the view; its indexes are the item
     * positions that the adapter, the image adapter and the click tags all use.
     */
    public static Vector<NotificationEntry> notifications = new Vector<NotificationEntry>();
    /**
     * Entries already fetched but not yet shown; onScrolledToLastItem appends them to
     * notifications when the user reaches the end.
     */
    public static Vector<NotificationEntry> preloaded = new Vector<NotificationEntry>();

    /**
     * Holds the small spinner below the last row, which is visible only while moreAvailable is
     * true.
     */
    private FrameLayout footerView;

    /**
     * Server paging cursor that is passed to NotificationsGet and replaced with newOffset after
     * each successful load; a refresh sets it back to 0.
     */
    private int offset;
    /**
     * Seconds since the epoch of the last successful refresh, read from preferences in init and
     * written in loadData; 0 shows the "not updated" text.
     */
    private static int lastUpdateTime=0;
    /**
     * dataLoading blocks a second request while one runs. preloading sends the current or next
     * request into preloaded and asks for 20 entries instead of 40. preloadOnReady defers a
     * preload until the running load ends. moreAvailable is recomputed after every successful
     * load.
     */
    private boolean dataLoading, moreAvailable, preloading, preloadOnReady;

    /**
     * Centered text that appears only when the server reports a total count of 0.
     */
    private TextView noNewsView;

    /**
     * Centered spinner shown before the first data arrives; loadData hides it on success.
     */
    private ProgressBar progress;

    /**
     * The profile listener reads a user id from the clicked view's tag. The entry listener reads a
     * position in notifications from it.
     */
    private View.OnClickListener profileClickListener, entryClickListener;

    /**
     * Pool of avatar ImageViews detached from rows that had more avatars than their entry needed;
     * any row of this view can take one back.
     */
    private Vector<ImageView> gReusableViews = new Vector<ImageView>();

    /**
     * View id given to the reply or like overlay icon that getView creates at runtime, so a
     * recycled row finds and reuses its icon instead of adding a second one.
     */
    private static final int ID_REPLY_OVERLAY_ICON = 500;
    /**
     * Second paging cursor, taken from each successful response; a refresh sets it to "0", and it
     * stays null until a refresh or a load sets it.
     */
    private String from;

    // Indexed by [action][male / female / several users][parent type]
    private String[][][] langInfo;

    /**
     * Every constructor calls init, so the view is built the same way from code or from a layout.
     */
    public NotificationsView(Context context) {
        super(context);
        init();
    }

    public NotificationsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public NotificationsView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    /**
     * Builds the whole view tree and its listeners. The list is added before the spinner and the
     * empty text, so a FrameLayout draws those two on top of it. Ends by reading the stored
     * refresh time.
     */
    private void init(){
        // Rows follow the action switch in getView: action 1 maps to 0, 2 to 1, 3 to 2 and 6 to 3.
        // The last index is parentType minus 1 for types 1 to 4, so each string array needs at
        // least four entries. For example, action 2 by one user whose f is set, on parentType 3,
        // reads langInfo[1][1][2], the third string of ntf_rt_f.
        langInfo = new String[][][]{
                new String[][]{
                        getResources().getStringArray(R.array.ntf_like_m),
                        getResources().getStringArray(R.array.ntf_like_f),
                        getResources().getStringArray(R.array.ntf_like_x),
                },
                new String[][]{
                        getResources().getStringArray(R.array.ntf_rt_m),
                        getResources().getStringArray(R.array.ntf_rt_f),
                        getResources().getStringArray(R.array.ntf_rt_x),
                },
                new String[][]{
                        getResources().getStringArray(R.array.ntf_follow_m),
                        getResources().getStringArray(R.array.ntf_follow_f),
                        getResources().getStringArray(R.array.ntf_follow_x),
                },
                new String[][]{
                        getResources().getStringArray(R.array.ntf_accepted_m),
                        getResources().getStringArray(R.array.ntf_accepted_f),
                        getResources().getStringArray(R.array.ntf_accepted_x),
                },
        };
        // The same gray is used for the list's top color below, so the area revealed by a pull
        // matches the background.
        setBackgroundColor(0xFFe0e0e0);
        footerView=new FrameLayout(getContext());
        ProgressBar pb=new ProgressBar(getContext());
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
        lp.gravity=Gravity.CENTER;
        pb.setLayoutParams(lp);
        footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
        footerView.addView(pb);
        // Stays hidden until a load finds more pages; loadData reaches it as
        // footerView.getChildAt(0), so it must stay the footer's first child.
        pb.setVisibility(View.GONE);

        list = new RefreshableListView(getContext());
        // The footer is added before the adapter is set, which older ListView versions require.
        list.addFooterView(footerView);
        // The adapter is kept in a field because updateList notifies it after every change to
        // notifications.
        if(list.getAdapter()==null) {
            list.setAdapter(adapter=new NotificationsAdapter());
        }
        list.setDivider(null);
        // Before Honeycomb the list draws scrolling rows over its cache colour hint, so the hint
        // and the background are both set to white.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            list.setCacheColorHint(0xffffffff);
            list.setBackgroundColor(0xffffffff);
        }
        list.setTopColor(0xFFe0e0e0);
        list.setVerticalFadingEdgeEnabled(false);
        // The list calls back into onRefresh, onScrolled and getLastUpdatedTime.
        list.setOnRefreshListener(this);
        addView(list);

        // The wrapper asks NotificationsImagesAdapter for URLs by item and image index, and
        // delivers each bitmap to its imageLoaded.
        imgWrapper=new ListImageLoaderWrapper(new NotificationsImagesAdapter(), list, this);
        imgWrapper.setAllowRepeat(true);

        progress=new ProgressBar(getContext());
        FrameLayout.LayoutParams lp2=new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity=Gravity.CENTER;
        progress.setLayoutParams(lp2);
        // Counts the preloaded entries as well, so a recreated view whose static vectors already
        // hold entries starts without the spinner.
        progress.setVisibility(getCount()==0 ? View.VISIBLE : View.GONE);
        addView(progress);

        noNewsView=new TextView(getContext());
        noNewsView.setTextColor(0xff777777);
        noNewsView.setText(R.string.no_news);
        noNewsView.setTextSize(17);
        noNewsView.setGravity(Gravity.CENTER);
        LayoutParams lparams=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lparams.gravity=Gravity.CENTER;
        noNewsView.setLayoutParams(lparams);
        noNewsView.setVisibility(View.GONE);

        addView(noNewsView);

        // Avatar views carry the user's uid as their tag, set in getView; a null tag or one that
        // isn't an Integer is ignored.
        profileClickListener=new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Object tag=v.getTag();
                if(tag!=null && tag instanceof Integer){
                    Bundle args=new Bundle();
                    args.putInt("id",(Integer)tag);
                    Navigate.to("ProfileFragment", args, (Activity)getContext());
                }
            }
        };
        // The tag is a position in notifications, set on the post photo, info and link views in
        // getView. When the parent's type is 5, the entry's ppost is opened instead. Nothing opens
        // if the chosen post is null.
        entryClickListener=new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Object tag=v.getTag();
                if(tag!=null && tag instanceof Integer){
                    NewsEntry n=notifications.get((Integer)tag).parent;
                    if(n.type==5)
                        n=notifications.get((Integer)tag).ppost;
                    if (n!=null) {
                        Bundle args = new Bundle();
                        args.putParcelable("entry", n);
                        Navigate.to("PostViewFragment", args, (Activity)getContext());
                    }
                }
            }
        };
        // Header rows are subtracted out, and a position outside notifications, such as the
        // footer, is ignored. Rows with feedbackType 1 or 4 are disabled by isEnabled, so they
        // never arrive here and rely on their inner click listeners.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int listPosition, long id) {
                listPosition-=list.getHeaderViewsCount();
                if(listPosition<0 || listPosition>=notifications.size())
                    return;
                NotificationEntry e = notifications.get(listPosition);
                Bundle args = new Bundle();
                // Opens ppost when it exists and the parent is not of type 1; otherwise it opens
                // the parent.
                args.putParcelable("entry", (e.parentType!=1 && e.ppost!=null) ? e.ppost : e.parent);
                Navigate.to("PostViewFragment", args, (Activity) getContext());
            }
        });
        // Uses the same preferences file and key that loadData writes after each successful
        // refresh.
        SharedPreferences prefs = getContext().getSharedPreferences((String) null, Context.MODE_PRIVATE);
        lastUpdateTime = prefs.getInt("notifications_updated", 0);
    }

    /**
     * Clears the entries that all instances share. No adapter is notified, so a list on screen
     * still needs updateList afterwards.
     */
    public static void reset(){
        notifications.clear();
        preloaded.clear();
    }

    /**
     * Unlike the adapter's getCount, this includes preloaded entries; init uses it only to decide
     * whether the spinner starts visible.
     */
    public int getCount(){
        return notifications.size()+preloaded.size();
    }

    /**
     * Shows only notifications; preloaded entries get rows only after onScrolledToLastItem moves
     * them over.
     */
    private class NotificationsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null because the click handlers read notifications by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * getItemViewType returns only 0 to 3, so a count of 10 leaves room to spare.
         */
        @Override
        public int getViewTypeCount(){
            return 10;
        }

        /**
         * ListView hands a recycled view only to rows of the same type. feedbackType 3 maps to 0,
         * 1 and 4 share type 1 because getView gives them the same layout, 2 maps to 2, and any
         * other value maps to 3 and shows a toast.
         */
        @Override
        public int getItemViewType(int pos){
            switch(notifications.get(pos).feedbackType){
                case 3: return 0;
                case 1: return 1;
                case 2: return 2;
                case 4: return 1;
                default:
                    Toast.makeText(getContext(), "O_o", Toast.LENGTH_SHORT).show();
                    return 3;
            }
        }

        @Override
        public boolean isEnabled(int pos){
            return notifications.get(pos).feedbackType!=1 && notifications.get(pos).feedbackType!=4;
        }

        /**
         * Binds one of three row kinds: the comment layout, the users layout or a NewsItemView. It
         * then shares the parent link, post photo, info text, overlay icon and background steps
         * across them. Any exception is logged and the row is returned as it stands.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v;
            try {
                NotificationEntry e = notifications.get(position);
                // Later branches test v, the recycled view, to decide whether the row was just
                // inflated and still needs its click listeners.
                v = convertView;
                String info = null;
                if (e.feedbackType == 3) {
                    if (v == null) {
                        convertView = inflate(getContext(), R.layout.notifications_item_comment, null);
                        // Listeners are attached only when the row is inflated; a recycled row
                        // keeps them, and only the tags change on rebind.
                        convertView.findViewById(R.id.nc_user_photo).setOnClickListener(profileClickListener);
                        convertView.findViewById(R.id.nc_post_photo).setOnClickListener(entryClickListener);
                        convertView.findViewById(R.id.nc_link).setOnClickListener(entryClickListener);
                        convertView.findViewById(R.id.nc_info).setOnClickListener(entryClickListener);
                    }
                    ((TextView) convertView.findViewById(R.id.nc_user_name)).setText(e.commentUser.fullName);
                    // toString drops any styling spans the displayable text carries.
                    CharSequence dtx=e.displayableText.toString();
                    ((TextView) convertView.findViewById(R.id.nc_comment_text)).setText(dtx);
                    // A bitmap already in the loader cache is shown at once; otherwise the
                    // placeholder stays until imageLoaded replaces it.
                    if (imgWrapper.isAlreadyLoaded(e.commentUser.photo))
                        ((ImageView) convertView.findViewById(R.id.nc_user_photo)).setImageBitmap(imgWrapper.get(e.commentUser.photo));
                    else
                        ((ImageView) convertView.findViewById(R.id.nc_user_photo)).setImageResource(R.drawable.user_placeholder);
                    // profileClickListener reads this uid tag.
                    convertView.findViewById(R.id.nc_user_photo).setTag(e.commentUser.uid);
                } else if (e.feedbackType == 1 || e.feedbackType==4) {
                    if (v == null) {
                        convertView = inflate(getContext(), R.layout.notifications_item_users, null);
                        convertView.findViewById(R.id.nc_post_photo).setOnClickListener(entryClickListener);
                        convertView.findViewById(R.id.nc_link).setOnClickListener(entryClickListener);
                        convertView.findViewById(R.id.nc_info).setOnClickListener(entryClickListener);
                    }
                    // info starts with the relative date and a space, and the langInfo phrase is
                    // added below. Because info is then non-null, the parent-type suffix in the
                    // shared step is not added again.
                    info = Global.langDateRelative(e.time, getResources())+" ";
                    int num=e.users.size();
                    // For three users this is the first user's fullName followed by " +2".
                    String title=e.users.get(0).fullName;
                    if(e.users.size()>1) title+=" +"+(e.users.size()-1);
                    // An action or parentType outside the switches leaves its index at 0; idx2 is
                    // always set below.
                    int idx1=0, idx2, idx3=0;
                    // Picks the langInfo row and the action icon; an unlisted action keeps
                    // whatever icon the recycled row last showed.
                    switch(e.action){
                        case 1:
                            idx1=0;
                            ((ImageView)convertView.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_like);
                            break;
                        case 2:
                            idx1=1;
                            ((ImageView)convertView.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_retweet);
                            break;
                        case 3:
                            idx1=2;
                            ((ImageView)convertView.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_follow);
                            break;
                        case 6:
                            idx1=3;
                            ((ImageView)convertView.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_plus);
                            break;
                    }
                    // Maps parentType 1 to 4 onto index 0 to 3; parentType 5 falls back to index
                    // 0.
                    switch(e.parentType){
                        case 1:
                            idx3=0;
                            break;
                        case 2:
                            idx3=1;
                            break;
                        case 3:
                            idx3=2;
                            break;
                        case 4:
                            idx3=3;
                            break;
                    }
                    // One user selects index 1 when that user's f is set and 0 otherwise; two or
                    // more users select index 2.
                    if(num==1){
                        idx2=e.users.get(0).f ? 1 : 0;
                    }else{
                        idx2=2;
                    }
                    // For example, action 1 by two users on parentType 1 appends
                    // langInfo[0][2][0].
                    info+=langInfo[idx1][idx2][idx3];

                    // Collects the avatar views the recycled row already holds, so they are filled
                    // first.
                    Vector<ImageView> reusableViews=new Vector<ImageView>();
                    for (int i=0;i<((ViewGroup)convertView.findViewById(R.id.nc_user_images)).getChildCount();i++){
                        ImageView iv=(ImageView) ((ViewGroup)convertView.findViewById(R.id.nc_user_images)).getChildAt(i);
                        reusableViews.add(iv);
                    }
                    // Each user's ImageView is taken from this row's own views first, then from
                    // the shared pool, where it is re-attached here, and only then created new.
                    // New views get the 40 by 40 size, the 3-pixel right margin and the profile
                    // listener, all scaled.
                    int n=0;
                    for(UserProfile p:e.users){
                        ImageView iv;
                        if(reusableViews.size()>0){
                            iv=reusableViews.remove(0);
                        }else if(gReusableViews.size()>0){
                            iv=gReusableViews.remove(0);
                            ((ViewGroup)convertView.findViewById(R.id.nc_user_images)).addView(iv);
                        }else{
                            iv=new ImageView(getContext());
                            iv.setOnClickListener(profileClickListener);
                            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Global.scale(40), Global.scale(40));
                            lp.rightMargin=Global.scale(3);
                            iv.setLayoutParams(lp);
                            ((ViewGroup)convertView.findViewById(R.id.nc_user_images)).addView(iv);
                        }
                        if(imgWrapper.isAlreadyLoaded(p.photo)){
                            iv.setImageBitmap(imgWrapper.get(p.photo));
                        }else{
                            iv.setImageResource(R.drawable.user_placeholder);
                        }
                        // The uid tag is what profileClickListener reads.
                        iv.setTag(p.uid);
                        n++;
                        // At most five avatars are shown, matching Math.min(users, 5) in
                        // NotificationsImagesAdapter.
                        if(n>=5)
                            break;
                    }
                    // Extra views are detached from the row and moved to the pool. A recycled row
                    // with 4 avatars bound to an entry with 2 users keeps 2 and pools the other 2.
                    if(reusableViews.size()>0) {
                        for(ImageView iv:reusableViews){
                            ((ViewGroup)iv.getParent()).removeView(iv);
                            gReusableViews.add(iv);
                        }
                    }

                    ((TextView) convertView.findViewById(R.id.nc_user_name)).setText(title);
                } else if(e.action == 4 && e.ppost==null || e.action == 5) {
                    // Taken when action is 5, or action is 4 with no ppost. A recycled view is
                    // cast to NewsItemView, and the info listener is set only on a newly inflated
                    // one.
                    NewsItemView nv = null;
                    if (v != null)
                        nv = (NewsItemView)v;
                    if (nv == null) {
                        nv = (NewsItemView)inflate(getContext(), R.layout.news_item_feedback, null);
                        // Restyles the like and repost buttons each time the item reports new
                        // info. Flag 8 selects the active like style and flag 4 the active repost
                        // style.
                        nv.setOnInfoUpdateListener(new NewsItemView.OnInfoUpdateListener(){
                            @Override
                            public void onInfoUpdate(NewsItemView view, NewsEntry e){
                                if(e.flag(8)) {
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post_act);
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_act_hl);
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setTextColor(0xffffffff);
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_liked, 0, 0, 0);
                                }else{
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post);
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_hl);
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setTextColor(0xff999999);
                                    ((OverlayTextView) view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_like, 0, 0, 0);
                                }
                                // With no likes the button gets 15 scaled pixels of padding on
                                // each side; with any likes it gets 10.
                                view.findViewById(R.id.post_likes).setPadding(Global.scale(e.numLikes>0 ? 10 : 15), 0, Global.scale(e.numLikes>0 ? 10 : 15), 0);

                                if(e.flag(4)) {
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post_act);
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_act_hl);
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setTextColor(0xffffffff);
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_reposted, 0, 0, 0);
                                }else{
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post);
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_hl);
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setTextColor(0xff999999);
                                    ((OverlayTextView) view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_repost, 0, 0, 0);
                                }
                                view.findViewById(R.id.post_reposts).setPadding(Global.scale(e.numRetweets>0 ? 10 : 15), 0, Global.scale(e.numRetweets>0 ? 10 : 15), 0);
                            }
                        });
                    }
                    // reset clears what the recycled view showed before it is bound to this
                    // entry's parent.
                    nv.reset();
                    nv.setData(e.parent, false);
                    convertView = nv;
                } else if(convertView==null) {
                    // Entries that match no branch get a placeholder text only when nothing was
                    // recycled; a recycled view is reused as it is.
                    convertView=new TextView(getContext());
                    ((TextView)convertView).setText("UNKNOWN!!");
                }
                // Shared step for entries with a parent. When no branch set info, it becomes the
                // relative date, and ni records this so the parent-type suffix is added only then.
                // The link text comes from the preview for type 1, the first attachment's video
                // title for type 3, and the parent text for types 4 and 5.
                if (e.parentType > 0) {
                    boolean ni=info==null;
                    if (info == null)
                        info = Global.langDateRelative(e.time, getResources());
                    // Stays empty for parentType 2 and for any type outside the switch.
                    String link = "";
                    switch (e.parentType) {
                        case 1:
                            if (ni)
                                info+=" "+getResources().getString(R.string.ntf_to_post);
                            link = e.parent.displayablePreviewText.toString();
                            break;
                        case 2:
                            if (ni)
                                info+=" "+getResources().getString(R.string.ntf_to_photo);
                            break;
                        case 3:
                            if (ni)
                                info+=" "+getResources().getString(R.string.ntf_to_video);
                            link = ((VideoAttachment) e.parent.attachments.get(0)).title;
                            break;
                        case 4:
                            if (ni)
                                info+=" "+getResources().getString(R.string.ntf_to_comment);
                            link = e.parent.text;
                            break;
                        case 5:
                            if (ni)
                                info+=" "+getResources().getString(R.string.ntf_to_topic);
                            link = e.parent.text;
                            break;
                    }
                    ((TextView) convertView.findViewById(R.id.nc_link)).setText(link);
                    // A recycled row without a parent had its link hidden.
                    convertView.findViewById(R.id.nc_link).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.nc_link)).setMaxHeight(link.length() > 0 ? 999 : 0);
                    // The first photo or video attachment wins, the same rule
                    // NotificationsImagesAdapter uses. The cached URL therefore matches the one
                    // the loader fetched: srcThumb for a photo, image for a video.
                    String postphoto = null;
                    for (Attachment att : e.parent.attachments) {
                        if (att instanceof PhotoAttachment) {
                            postphoto = ((PhotoAttachment) att).srcThumb;
                            break;
                        } else if (att instanceof VideoAttachment) {
                            postphoto = ((VideoAttachment) att).image;
                            break;
                        }
                    }
                    if (postphoto == null) {
                        convertView.findViewById(R.id.nc_post_photo).setVisibility(View.GONE);
                    } else {
                        convertView.findViewById(R.id.nc_post_photo).setVisibility(View.VISIBLE);
                        if (imgWrapper.isAlreadyLoaded(postphoto))
                            ((ImageView) convertView.findViewById(R.id.nc_post_photo)).setImageBitmap(imgWrapper.get(postphoto));
                        else
                            ((ImageView) convertView.findViewById(R.id.nc_post_photo)).setImageResource(R.drawable.photo_loading_black);
                    }
                    // These position tags are what entryClickListener reads to find the entry.
                    if (convertView.findViewById(R.id.nc_post_photo) != null) {
                        convertView.findViewById(R.id.nc_post_photo).setTag(position);
                        convertView.findViewById(R.id.nc_info).setTag(position);
                        convertView.findViewById(R.id.nc_link).setTag(position);
                    }
                } else {
                    // Without a parent the link and post photo are hidden, and the tags are
                    // cleared so entryClickListener ignores clicks on a recycled row.
                    if (convertView.findViewById(R.id.nc_link) != null)
                        ((TextView) convertView.findViewById(R.id.nc_link)).setVisibility(View.GONE);
                    if (convertView.findViewById(R.id.nc_post_photo) != null)
                        convertView.findViewById(R.id.nc_post_photo).setVisibility(View.GONE);
                    if (convertView.findViewById(R.id.nc_post_photo) != null) {
                        convertView.findViewById(R.id.nc_post_photo).setTag(null);
                        convertView.findViewById(R.id.nc_info).setTag(null);
                        convertView.findViewById(R.id.nc_link).setTag(null);
                    }
                }
                // info can still be null here, for example for a comment row without a parent;
                // TextView shows null as empty text.
                if (convertView.findViewById(R.id.nc_info) != null)
                    ((TextView) convertView.findViewById(R.id.nc_info)).setText(info);

                // imageLoaded finds the row for an item by comparing this root tag with the item
                // index.
                convertView.setTag(position);
                // The overlay is hidden first, so a recycled row doesn't keep the icon of the
                // entry it showed before.
                if (convertView.findViewById(ID_REPLY_OVERLAY_ICON) != null)
                    convertView.findViewById(ID_REPLY_OVERLAY_ICON).setVisibility(View.GONE);
                // A reply takes precedence over a like when the icon is chosen. The icon is
                // created once per row, pinned to the right edge and full height of the row root,
                // and found again by ID_REPLY_OVERLAY_ICON afterwards.
                if (e.replyID > 0 || e.isLiked) {
                    ImageView iv;
                    if (convertView.findViewById(ID_REPLY_OVERLAY_ICON) == null) {
                        iv = new ImageView(getContext());
                        iv.setScaleType(ImageView.ScaleType.FIT_END);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        iv.setLayoutParams(lp);
                        iv.setId(ID_REPLY_OVERLAY_ICON);
                        ((ViewGroup) convertView).addView(iv);
                    } else {
                        iv = (ImageView) convertView.findViewById(ID_REPLY_OVERLAY_ICON);
                    }
                    iv.setImageResource(e.replyID > 0 ? R.drawable.ic_replies_commented : R.drawable.ic_replies_liked);
                    iv.setVisibility(View.VISIBLE);
                }
                // getCount here is the adapter's, so the last item is the last entry in
                // notifications. With a single entry, position 0 gets the top background.
                if (position == 0)
                    convertView.setBackgroundResource(R.drawable.bg_post_comments_top);
                else if (position == getCount() - 1)
                    convertView.setBackgroundResource(R.drawable.bg_post_comments_btm);
                else
                    convertView.setBackgroundResource(R.drawable.bg_post_comments_mid);
            }catch(Exception ex){
                // Logs the failure and returns convertView as built so far.
                Log.w("vk", ex);
            }
            return convertView;
        }
    }

    /**
     * Sends the opposite of the entry's current like state. For feedbackType 3 it targets
     * commentID with type 5; otherwise it targets the parent's postID and type, under the parent's
     * ownerID.
     */
    private void like(final int pos){
        final NotificationEntry e=notifications.get(pos);
        new WallLike(!e.isLiked, e.parent.ownerID, e.feedbackType==3 ? e.commentID : e.parent.postID, false, e.feedbackType==3 ? 5 : e.parent.type, "").setCallback(new WallLike.Callback(){
            @Override
            public void success(int likes, int retweets, int postID){
                e.numLikes=likes;
                // isLiked is flipped only after the server confirms, so a failure leaves the entry
                // unchanged; fail does nothing.
                e.isLiked=!e.isLiked;
                updateList();
            }

            @Override
            public void fail(int ecode, String emsg){

            }
        }).exec(NotificationsView.this);
    }

    /**
     * Numbers each item's images. feedbackType 3: 0 is the commenter and 1 the post photo. Types 1
     * and 4: avatars first, then the post photo right after them. Type 2: 0 is the author, 1 the
     * repost author when flag 32 is set, then the attachments.
     */
    private class NotificationsImagesAdapter extends ListImageLoaderAdapter {

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        @Override
        public int getImageCountForItem(int item) {
            int count=0;
            NotificationEntry e=notifications.get(item);
            // This counts the author photo, a repost's author photo, and each photo, video or
            // thumbnailed document, as getImageURL numbers them.
            if(e.feedbackType==2){
                // Starts at 2 when flag 32 adds the repost author's photo, otherwise at 1 for the
                // author alone.
                count=e.parent.flag(32) ? 2 : 1;
                for (Attachment att : e.parent.attachments) {
                    if (att instanceof PhotoAttachment || att instanceof VideoAttachment
                            || (att instanceof DocumentAttachment && ((DocumentAttachment)att).thumb!=null && ((DocumentAttachment)att).thumb.length()>0))
                        count++;
                }
                return count;
            }else{
                // Uses the same first-photo-or-video rule as getView, so the count includes the
                // post photo exactly when a row shows one.
                String postphoto=null;
                if(e.parent!=null)
                    for(Attachment att:e.parent.attachments){
                        if(att instanceof PhotoAttachment){
                            postphoto=((PhotoAttachment) att).srcThumb;
                            break;
                        }else if(att instanceof VideoAttachment){
                            postphoto=((VideoAttachment)att).image;
                            break;
                        }
                    }
                if(e.feedbackType==3){
                    // One commenter photo, plus one when the post has a photo or video: 2 or 1.
                    return (postphoto==null ? 0 : 1)+1;
                }else if(e.feedbackType==1 || e.feedbackType==4){
                    // For example, 7 users on a post with a photo give min(7, 5) + 1 = 6 images.
                    return Math.min(e.users.size(), 5)+(postphoto==null ? 0 : 1);
                }
            }
            // Other feedback types report no images.
            return count;
        }

        /**
         * Returns the URL for one image index, as numbered by getImageCountForItem; an index that
         * matches nothing yields null.
         */
        @Override
        public String getImageURL(int item, int image) {
            NotificationEntry e=notifications.get(item);
            if(e.feedbackType==3){
                if(image==0)
                    return e.commentUser.photo;
                else if(image==1){
                    String postphoto=null;
                    if(e.parent!=null)
                        for(Attachment att:e.parent.attachments){
                            if(att instanceof PhotoAttachment){
                                return ((PhotoAttachment) att).srcThumb;
                            }else if(att instanceof VideoAttachment){
                                postphoto=((VideoAttachment)att).image;
                                break;
                            }
                        }
                    return postphoto;
                }
            }else if(e.feedbackType==1 || e.feedbackType==4){
                // The post photo sits right after the avatars. With 3 users, images 0 to 2 are
                // avatars and image 3 is the post photo.
                if(image==Math.min(e.users.size(), 5)){
                    String postphoto=null;
                    if(e.parent!=null)
                        for(Attachment att:e.parent.attachments){
                            if(att instanceof PhotoAttachment){
                                return ((PhotoAttachment) att).srcThumb;
                            }else if(att instanceof VideoAttachment){
                                postphoto=((VideoAttachment)att).image;
                                break;
                            }
                        }
                    return postphoto;
                }else{
                    return e.users.get(image).photo;
                }
            }else if(e.feedbackType==2){
                // Index 0 is the author photo. Index 1 is the repost author only when flag 32 is
                // set; otherwise it falls through to the attachments.
                switch(image) {
                    case 0:
                        return e.parent.userPhotoURL;
                    case 1:
                        if (e.parent.flag(32))
                            return e.parent.retweetUserPhoto;
                        break;
                }
                // After this shift, attachment images are numbered from 1, because imgindex is
                // raised before each compare. With flag 32 set, image 3 becomes 2 and selects the
                // second image-bearing attachment; documents without a thumbnail are skipped.
                if(e.parent.flag(32))
                    image--;
                int imgindex = 0;
                for (Attachment att : e.parent.attachments) {
                    if (att instanceof PhotoAttachment) {
                        imgindex++;
                        if (imgindex == image) {
                            return ((PhotoAttachment) att).getThumbURL();
                        }
                    }else if(att instanceof VideoAttachment){
                        imgindex++;
                        if (imgindex == image) {
                            return ((VideoAttachment) att).image;
                        }
                    }else if(att instanceof DocumentAttachment){
                        if(((DocumentAttachment)att).thumb!=null && ((DocumentAttachment)att).thumb.length()>0) {
                            imgindex++;
                            if (imgindex == image)
                                return ((DocumentAttachment) att).thumb;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void imageLoaded(final int item, final int imageIndex, final Bitmap bitmap) {
            // Rows that are off screen are skipped. Their images are bound from the loader cache
            // in getView when they scroll back in.
            // List positions count the header views, item indexes do not.
            int pos=item+list.getHeaderViewsCount();
            // An image for a row that is scrolled out of view is dropped here.
            if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
                return;
            // post queues the binding onto the view's UI thread, so it runs there whatever thread
            // delivered the bitmap.
            post(new Runnable(){
                @Override
                public void run(){
                    try {
                        // This relies on getView tagging each row root with its position. Only
                        // the rows are searched, as the avatars inside them carry user ids as tags.
                        View view = null;
                        // If several children carry the same tag, the last one wins.
                        for (int i = 0; i < list.getChildCount(); i++)
                            if (Integer.valueOf(item).equals(list.getChildAt(i).getTag()))
                                view = list.getChildAt(i);
                        NotificationEntry e = notifications.get(item);
                        // Index 0 goes to the commenter's photo and index 1 to the post photo,
                        // matching getImageURL.
                        if (e.feedbackType == 3 && view != null) {
                            if (imageIndex == 0 && view.findViewById(R.id.nc_user_photo) != null)
                                ((ImageView) view.findViewById(R.id.nc_user_photo)).setImageBitmap(bitmap);
                            if (imageIndex == 1 && view.findViewById(R.id.nc_post_photo) != null)
                                ((ImageView) view.findViewById(R.id.nc_post_photo)).setImageBitmap(bitmap);
                        }
                        if ((e.feedbackType == 1 || e.feedbackType == 4) && view != null) {
                            if (view.findViewById(R.id.nc_user_images) != null) {
                                ViewGroup vg = (ViewGroup) view.findViewById(R.id.nc_user_images);
                                // An index below the avatar count goes to that avatar; the first
                                // index past them is the post photo. With 2 avatars, index 2 fills
                                // nc_post_photo.
                                if (vg.getChildCount() > imageIndex)
                                    ((ImageView) vg.getChildAt(imageIndex)).setImageBitmap(bitmap);
                                else if (view.findViewById(R.id.nc_post_photo) != null)
                                    ((ImageView) view.findViewById(R.id.nc_post_photo)).setImageBitmap(bitmap);
                            }

                        }
                        // Walks the attachments the same way getImageURL does, and also counts
                        // album attachments, which are tested before photos. index is the
                        // attachment's position, so each attachment must have one child in
                        // post_attach_container, in order.
                        if (e.feedbackType == 2) {
                            int image = imageIndex;
                            if (image == 0)
                                ((ImageView) view.findViewById(R.id.user_photo)).setImageBitmap(bitmap);
                            else if (image == 1 && e.parent.flag(32))
                                ((ImageView) view.findViewById(R.id.post_retweet_photo)).setImageBitmap(bitmap);
                            else {
                                if (e.parent.flag(32))
                                    image--;
                                int imgindex = 0;
                                int index = 0;
                                for (Attachment att : e.parent.attachments) {
                                    if (att instanceof AlbumAttachment) {
                                        imgindex++;
                                        if (imgindex == image) {
                                            ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(index).findViewById(R.id.attach_album_image)).setImageBitmap(bitmap);
                                            ((PhotoAttachment.FixedSizeImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(index).findViewById(R.id.attach_album_image)).animateAlpha();
                                            break;
                                        }
                                    } else if (att instanceof PhotoAttachment) {
                                        imgindex++;
                                        if (imgindex == image) {
                                            ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(index)).setImageBitmap(bitmap);
                                            ((PhotoAttachment.FixedSizeImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(index)).animateAlpha();
                                            break;
                                        }
                                    } else if (att instanceof VideoAttachment) {
                                        imgindex++;
                                        if (imgindex == image) {
                                            ((VideoAttachView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(index)).setImageBitmap(bitmap);
                                            break;
                                        }
                                    } else if (att instanceof DocumentAttachment) {
                                        if (((DocumentAttachment) att).thumb != null && ((DocumentAttachment) att).thumb.length() > 0) {
                                            imgindex++;
                                            if (imgindex == image) {
                                                ((ImageView) ((ViewGroup) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(index)).findViewById(R.id.att_doc_thumb)).setImageBitmap(bitmap);
                                                break;
                                            }
                                        }
                                    }
                                    index++;
                                }
                            }
                        }

                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    @Override
    public void onScrollStarted() {
    }

    /**
     * Does nothing when no more pages exist, or when a load other than a preload is running. A
     * preload in flight is turned into a normal load, so its results go straight into view, and
     * preloadOnReady starts a new preload after it. Otherwise preloaded entries are shown and a
     * preload starts, or a normal 40-entry load starts when nothing was preloaded.
     */
    @Override
    public void onScrolledToLastItem() {
        if((!dataLoading || preloading) && moreAvailable) {
            if(preloading){
                preloading=false;
                preloadOnReady=true;
            }else if(preloaded.size()>0){
                // For example, a first load of 40 showed 20 and preloaded 20. At the end of the
                // list all 40 are shown and a 20-entry preload is sent.
                notifications.addAll(preloaded);
                updateList();
                preloaded.clear();
                preloading=true;
                loadData(false);
            }else {
                loadData(false);
            }
        }
    }

    @Override
    public void onScrollStopped() {

    }

    /**
     * After 300 ms, removes the list's images and clears the loader cache.
     */
    public void onPause(){
        postDelayed(new Runnable(){
            @Override
            public void run(){
                Global.removeImages(list);
                imgWrapper.clear();
            }
        }, 300);
    }

    /**
     * Reactivates the loader, requests images for the visible rows and rebinds the list, refilling
     * what onPause cleared.
     */
    public void onResume(){
        imgWrapper.activate();
        imgWrapper.updateImages();
        updateList();
    }

    public void refresh() {
        // With no entries shown this does nothing; otherwise it starts the list's own refresh
        // after 300 ms.
        if(notifications.size()==0) return;
        postDelayed(new Runnable() {
            public void run() {
                list.refresh();
            }
        }, 300);
    }

    @Override
    public void onRefresh() {
        // A pull replaces the data from the first page.
        loadData(true);
    }

    @Override
    public String getLastUpdatedTime() {
        // Shows "not updated" when lastUpdateTime is 0; otherwise it shows the updated text
        // followed by the relative time.
        return lastUpdateTime > 0 ? getResources().getString(R.string.updated) + " " + Global.langDateRelativeNoDiff(lastUpdateTime, getResources()) : getResources().getString(R.string.not_updated);
    }

    /**
     * Starts one request unless another is running. A refresh resets both cursors. A preload asks
     * for 20 entries and any other load asks for 40. The last argument is true only when nothing
     * is shown, LongPollService reports no notifications and the list is not refreshing.
     */
    public void loadData(final boolean refresh){
        if(!dataLoading){
            dataLoading=true;
            if(refresh){
                offset=0;
                from="0";
            }
            new NotificationsGet(offset, from, preloading ? 20 : 40, notifications.size()==0 && LongPollService.numNotifications==0 && !list.isRefreshing()).setCallback(new NotificationsGet.Callback(){
                @Override
                public void success(Vector<NotificationEntry> n, int count, int newOffset, String f){
                    Log.i("vk", "LOADED NOTIFICATIONS! "+refresh+", "+count);
                    offset=newOffset;
                    from=f;
                    // A refresh replaces both vectors and stores the time in seconds, in memory
                    // and in preferences.
                    if(refresh) {
                        notifications.clear();
                        preloaded.clear();
                        lastUpdateTime = (int)(System.currentTimeMillis()/1000l);
                        getContext().getSharedPreferences((String) null, 0).edit().putInt("notifications_updated", lastUpdateTime).commit();
                    }
                    // A preload result is held back entirely. Any other result shows up to 20
                    // entries and preloads the rest: 40 entries split into 20 shown and 20
                    // preloaded, while 15 are all shown.
                    if(preloading){
                        preloaded.addAll(n);
                    }else{
                        if(n.size()>20){
                            notifications.addAll(n.subList(0, 20));
                            preloaded.addAll(n.subList(20, n.size()));
                        }else{
                            notifications.addAll(n);
                        }
                    }
                    preloading=false;
                    updateList();
                    if(refresh)
                        list.refreshDone();
                    // Counts only shown entries, so a total of 100 with 20 shown and 20 preloaded
                    // still leaves more. An empty page ends paging, even when the count is higher.
                    moreAvailable=notifications.size()<count && n.size()>0;
                    progress.setVisibility(View.GONE);
                    // Child 0 is the footer's ProgressBar added in init.
                    footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
                    dataLoading=false;
                    // The preload asked for while this load ran starts now, unless this was the
                    // last page.
                    if(preloadOnReady){
                        preloadOnReady=false;
                        if(moreAvailable){
                            preloading=true;
                            loadData(false);
                        }
                    }
                    // Uses the server's total count, not the size of this page.
                    noNewsView.setVisibility(count==0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void fail(int ecode, String emsg){
                    // Failure keeps the entries and cursors; only the loading flag and the refresh
                    // indicator are reset, and an error toast is shown.
                    dataLoading=false;
                    if(refresh)
                        list.refreshDone();
                    Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
                }
            }).exec(NotificationsView.this);
        }else if(refresh){
            // A pull that can't start a load ends its indicator.
            list.refreshDone();
        }
    }

    /**
     * runOnUiThread makes this callable from request callbacks on any thread. Notifying the
     * adapter before updateImages lets the wrapper see the new rows.
     */
    public void updateList(){
        ((Activity)getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run(){
                adapter.notifyDataSetChanged();
                imgWrapper.updateImages();
            }
        });
    }

    /**
     * noNewsView's tag marks the faded state: 0 after fading out, null when shown. A pull beyond
     * 10 scaled pixels fades the empty text and the spinner out once, and returning below it fades
     * them back. setFillAfter keeps the final alpha, and only views that are visible are animated.
     */
    @Override
    public void onScrolled(float offset) {
        if(offset> Global.scale(10)){
            if(noNewsView.getTag()==null){
                AlphaAnimation aa=new AlphaAnimation(1, 0);
                aa.setFillAfter(true);
                aa.setDuration(200);
                if(noNewsView.getVisibility()==View.VISIBLE)
                    noNewsView.startAnimation(aa);
                if(progress.getVisibility()==View.VISIBLE)
                    progress.startAnimation(aa);
                noNewsView.setTag(0);
            }
        }else{
            if(Integer.valueOf(0).equals(noNewsView.getTag())){
                AlphaAnimation aa=new AlphaAnimation(0, 1);
                aa.setFillAfter(true);
                aa.setDuration(200);
                if(noNewsView.getVisibility()==View.VISIBLE)
                    noNewsView.startAnimation(aa);
                if(progress.getVisibility()==View.VISIBLE)
                    progress.startAnimation(aa);
                noNewsView.setTag(null);
            }
        }
    }
}
