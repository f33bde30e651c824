/*
 * Shows the users and groups returned by NewsfeedGetBanned in two list sections, and lets the user
 * unban an entry with a row button or open its profile by tapping the row. onCreate builds the
 * whole view tree in code and then calls loadData, which fills the users and groups lists. Both
 * adapters and onItemClick read those same lists, with section 0 for users and section 1 for
 * groups. The list stays invisible behind a spinner until the first load succeeds. onPause
 * schedules a delayed clear of the photo cache, and onResume cancels that clear and reactivates
 * the loader.
 */
package com.syvitix.androidnmw5;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidnmw5.api.NewsfeedDeleteBan;
import com.syvitix.androidnmw5.api.NewsfeedGetBanned;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.MultiSectionAdapter;

import java.util.ArrayList;

public class NewsfeedBanlistActivity extends SherlockActivity implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener{
    /**
     * Section 0 of both adapters reads users and section 1 reads groups, so any change here must
     * be followed by notifyDataSetChanged and updateImages, as loadData and unban do.
     */
    private ArrayList<UserProfile> users=new ArrayList<UserProfile>();
    private ArrayList<UserProfile> groups=new ArrayList<UserProfile>();
    private ListImageLoaderWrapper imgLoader;
    /**
     * Kept so onResume can cancel, with removeCallbacks, the runnable that onPause posted.
     */
    private Runnable clearImages;
    private BanListAdapter adapter;
    private FrameLayout contentWrap;
    private TextView emptyView;
    protected ProgressBar progress;
    protected ListView list;
    protected FrameLayout contentView;
    protected boolean dataLoading=false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        contentView=new FrameLayout(this);
        contentView.setBackgroundColor(0xffffffff);
        if(getIntent().hasExtra("title"))
            setTitle(getIntent().getStringExtra("title"));
        setContentView(contentView);

        list=new ListView(this);
        // The wrapper gets the list and PhotosAdapter here and is also installed as the scroll
        // listener below, so it follows the same section layout and scroll position as the visible
        // rows.
        imgLoader=new ListImageLoaderWrapper(new PhotosAdapter(), list, this);
        list.setAdapter(adapter=new BanListAdapter());
        list.setDivider(new ColorDrawable(0xffe5e5e5));
        list.setDividerHeight(Global.scale(1));
        // Cache color hint and background are set only on API 11 and later; older versions keep
        // the defaults.
        if(Build.VERSION.SDK_INT>=11){
            list.setCacheColorHint(0xffffffff);
            list.setBackgroundColor(0xffffffff);
        }
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnScrollListener(imgLoader);
        list.setSelector(R.drawable.highlight);
        list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setOnItemClickListener(this);

        contentWrap=new FrameLayout(this);
        contentWrap.addView(list);
        emptyView=new TextView(this);
        emptyView.setTextAppearance(this, R.style.EmptyTextView);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.news_banlist_empty);
        emptyView.setPadding(Global.scale(10), 0, Global.scale(10), 0);
        contentWrap.addView(emptyView);
        // Once the adapter reports zero items in both sections, emptyView is shown in place of the
        // list.
        list.setEmptyView(emptyView);
        // Kept hidden until loadData succeeds, so the empty text cannot flash before the data
        // arrives.
        contentWrap.setVisibility(View.INVISIBLE);
        contentView.addView(contentWrap);

        progress=new ProgressBar(this);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40));
        lp.gravity=Gravity.CENTER;
        progress.setLayoutParams(lp);
        progress.setVisibility(View.VISIBLE);
        contentView.addView(progress);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes the activity; returning false for other items leaves
        // them to default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void loadData(){
        // Runs once from onCreate, so success appends to lists that start empty. On failure only a
        // toast is shown: the spinner stays and the content stays hidden.
        new NewsfeedGetBanned().setCallback(new NewsfeedGetBanned.Callback(){
            public void success(ArrayList<UserProfile> _users, ArrayList<UserProfile> _groups) {
                users.addAll(_users);
                groups.addAll(_groups);
                adapter.notifyDataSetChanged();
                Global.showViewAnimated(contentWrap, true, 300);
                Global.showViewAnimated(progress, false, 300);
                // Called after notifyDataSetChanged, so the loader sees the new item counts.
                imgLoader.updateImages();
            }

            public void fail(int ecode, String emsg) {
                Toast.makeText(NewsfeedBanlistActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).exec(this);
    }

    /**
     * The sign of id picks the list: for example id 5 is searched in users and id -7 in groups.
     * Nothing is removed until the server reports success.
     */
    private void unban(final int id){
        new NewsfeedDeleteBan(id).setCallback(new NewsfeedDeleteBan.Callback(){
            public void success() {
                if(id>0){
                    for(UserProfile up:users){
                        if(up.uid==id) {
                            // The loop breaks right after remove, because continuing a for-each
                            // loop over an ArrayList after removing from it throws
                            // ConcurrentModificationException.
                            users.remove(up);
                            break;
                        }
                    }
                    Toast.makeText(NewsfeedBanlistActivity.this, R.string.news_unbanned_user, Toast.LENGTH_LONG).show();
                }else{
                    for(UserProfile up:groups){
                        if(up.uid==id) {
                            groups.remove(up);
                            break;
                        }
                    }
                    Toast.makeText(NewsfeedBanlistActivity.this, R.string.news_unbanned_group, Toast.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
                imgLoader.updateImages();
            }

            public void fail(int ecode, String emsg) {
                Toast.makeText(NewsfeedBanlistActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(this).exec(this);
    }

    /**
     * These three Listener callbacks do nothing here.
     */
    public void onScrolledToLastItem() {

    }

    public void onScrollStarted() {

    }

    public void onScrollStopped() {

    }

    /**
     * Lists people first and then groups. Each section header shows only when its list has
     * entries.
     */
    protected class BanListAdapter extends MultiSectionAdapter{
        @Override
        public View getView(final int section, final int item, View view) {
            // The click listener is attached only when a row is inflated. Recycled rows keep it,
            // and the uid stored in the tag below makes the button act on the row's current entry.
            if(view==null){
                view=View.inflate(NewsfeedBanlistActivity.this, R.layout.news_banlist_item, null);
                view.findViewById(R.id.flist_item_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        unban((Integer) view.getTag());
                    }
                });
            }
            view.setFocusable(false);
            UserProfile user=(section==0 ? users : groups).get(item);
            ((TextView) view.findViewById(R.id.flist_item_text)).setText(user.fullName);
            // A cached photo is shown directly; otherwise the placeholder is picked by the same
            // uid sign that unban uses.
            if(imgLoader.isAlreadyLoaded(user.photo))
                ((ImageView) view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(user.photo));
            else
                ((ImageView) view.findViewById(R.id.flist_item_photo)).setImageResource(user.uid > 0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
            view.findViewById(R.id.flist_item_btn).setTag(user.uid);
            return view;
        }

        @Override
        public String getSectionTitle(int section) {
            switch(section){
                case 0:
                    return getResources().getString(R.string.people);
                case 1:
                    return getResources().getString(R.string.groups);
            }
            return null;
        }

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getItemCount(int section) {
            switch(section){
                case 0:
                    return users.size();
                case 1:
                    return groups.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int section, int item) {
            // Every id is 0; onItemClick works from the position instead.
            return 0;
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            switch(section){
                case 0:
                    return users.size()>0;
                case 1:
                    return groups.size()>0;
            }
            return false;
        }
    }

    /**
     * Repeats BanListAdapter's section counts and header visibility so the loader's indices match
     * the rows. Each item has one image, its photo URL.
     */
    private class PhotosAdapter extends MultiSectionImageLoaderAdapter{
        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getItemCount(int section) {
            switch(section){
                case 0:
                    return users.size();
                case 1:
                    return groups.size();
            }
            return 0;
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            switch(section){
                case 0:
                    return users.size()>0;
                case 1:
                    return groups.size()>0;
            }
            return false;
        }

        @Override
        public int getImageCountForItem(int section, int item) {
            return 1;
        }

        @Override
        public String getImageURL(int section, int item, int image) {
            switch(section){
                case 0:
                    return users.get(item).photo;
                case 1:
                    return groups.get(item).photo;
            }
            return null;
        }

        @Override
        public void imageLoaded(final int item, int image, final Bitmap bitmap) {
            // Bitmaps for rows outside the visible range are dropped; those rows pick up the
            // cached image through isAlreadyLoaded when they are bound again.
            if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition()) return;
            // The view update runs on the UI thread. Any exception, such as a missing child after
            // the list has changed since the range check, is ignored.
            runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        ((ImageView)list.getChildAt(item-list.getFirstVisiblePosition()).findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
                    }catch(Exception x){}
                }
            });
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // The image cache is cleared 500 ms after pausing, unless onResume cancels it first.
        // onResume calls activate to start loading again.
        list.postDelayed(clearImages=new Runnable() {
            public void run() {
                imgLoader.clear();
            }
        }, 500);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Resuming within 500 ms of a pause cancels the pending cache clear.
        list.removeCallbacks(clearImages);
        imgLoader.activate();
        // On tablets every row is rebuilt 10 ms after resume.
        if(Global.isTablet)
            list.postDelayed(new Runnable(){
                public void run(){
                    adapter.notifyDataSetInvalidated();
                }
            }, 10);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Header rows are subtracted first. resolveIndex then gives the section in [0] and the
        // item in [1], which pick the list and the entry.
        int position=pos-list.getHeaderViewsCount();
        int[] indices=adapter.resolveIndex(position);
        Bundle args=new Bundle();
        ArrayList<UserProfile> arr=(indices[0]==0 ? users : groups);
        args.putInt("id", arr.get(indices[1]).uid);
        // The uid is passed as the profile id, so a group entry passes its non-positive id.
        Navigate.to("ProfileFragment", args, this);
    }
}
