package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidnmw5.api.FaveGetPosts;
import com.syvitix.androidnmw5.api.NewsfeedAddBan;
import com.syvitix.androidnmw5.api.NewsfeedGet;
import com.syvitix.androidnmw5.api.NewsfeedGetComments;
import com.syvitix.androidnmw5.api.NewsfeedSearch;
import com.syvitix.androidnmw5.api.WallDelete;
import com.syvitix.androidnmw5.api.WallEdit;
import com.syvitix.androidnmw5.cache.NewsfeedCache;
import com.syvitix.androidnmw5.cache.NewsfeedCommentsCache;
import com.syvitix.androidnmw5.cache.UserWallCache;
import com.syvitix.androidnmw5.data.Posts;
import com.syvitix.androidnmw5.ui.ErrorView;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.OverlayTextView;
import com.syvitix.androidnmw5.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * As the list's refresh listener, this view receives onRefresh when the user pulls down, and
 * supplies the header's "last updated" label through getLastUpdatedTime.
 */
public class NewsView extends FrameLayout implements RefreshableListView.OnRefreshListener {
    protected ProgressBar bigProgress;
    protected ListImageLoaderWrapper imgLoader;
    /**
     * Paging offset sent with the next request, paired with commentsFrom. It is restored from
     * preferences in init, reset to 0 by the mode setters and by refreshes, and then replaced by
     * whatever the server returns.
     */
    protected int offset;
    RefreshableListView list;
    /**
     * Entries currently shown. Adapter positions, item ids and the row tags used by imageLoaded
     * all index straight into this vector, so every change must be followed by updateList or a
     * notify call.
     */
    protected Vector<NewsEntry> news = new Vector<NewsEntry>();
    /**
     * Entries already fetched but not yet shown. They are appended to the list in one step when
     * the user scrolls to the last row.
     */
    protected Vector<NewsEntry> preloadedNews = new Vector<NewsEntry>();
    /**
     * Entries newer than the top of the list, found by preloadNew and held until the banner is
     * tapped.
     */
    protected Vector<NewsEntry> newNews = new Vector<NewsEntry>();
    protected FrameLayout footerView;
    protected TextView noNewsView;
    protected ErrorView errorView;
    /**
     * Each row view inflated by NewsAdapter is added here; imageLoaded scans this vector for the
     * row whose tag equals the loaded item's position.
     */
    private Vector<View> visibleViews = new Vector<View>();
    /**
     * Guards against overlapping loads. It is set at the start of loadData and cleared by
     * onDataLoaded, by each fail callback, and by the preload branch that only fills
     * preloadedNews.
     */
    protected boolean dataLoading = false;
    /**
     * True when the last batch passed to onDataLoaded was non-empty. It gates end-of-list loading
     * and the footer spinner, so an empty batch ends paging.
     */
    protected boolean moreAvailable = false;
    private boolean displayComments = false;
    /**
     * Pending delayed cleanup from onPause; onResume cancels it when the view comes back within
     * 300 ms.
     */
    private Runnable onPauseRunnable;
    private OverlayTextView newPostsBtn;
    /**
     * In-flight request started by preloadNew. It is cancelled by refreshes and by setList,
     * because their results would make the comparison against `news` meaningless.
     */
    APIRequest newNewsReq;
    /**
     * Unix time in seconds of the last onDataLoaded. Zero means nothing has been loaded in the
     * current mode yet, which lets loadData serve the cache and makes the network paths rewrite
     * the cache.
     */
    protected int lastUpdateTime = 0;
    /**
     * Cursor string returned by the server; "0" starts from the beginning. Feed, search and
     * comment modes use it, and fave mode pages by offset alone.
     */
    protected String commentsFrom = "0";
    protected boolean isAdmin = false;
    /**
     * When set, onDataLoaded inserts only unseen entries at the top instead of replacing or
     * appending. It is cleared after every load or failure.
     */
    protected boolean prependNewEntries = false;
    /**
     * Set by refresh(); onDataLoaded uses it to decide whether to keep the user's scroll position
     * during a refresh started in code.
     */
    protected boolean refreshingOnStart = false;
    /**
     * While set, the next request asks for the smaller preload size, and a short result goes into
     * preloadedNews instead of on screen.
     */
    protected boolean preloading = false;
    /**
     * Set when the user reaches the end while a preload is still running; once that request
     * finishes, another preload is started.
     */
    protected boolean preloadOnReady = false;
    /**
     * Cursor that came with newNews. showNew applies it only when it replaces the whole list.
     */
    private String newFrom;
    private int newOffset;
    private boolean faveMode;
    private boolean isSearchView;
    private String searchQuery = null;
    boolean photosMode = false;
    /**
     * Static, so the delayed warm-up of attachment views in init runs once for all instances in
     * the process.
     */
    private static boolean viewsPrecreated = false;
    /**
     * Layout inflated for each new row. The layout constructor and setCommentsMode change it, and
     * it only affects rows inflated after the change.
     */
    private int itemLayout=R.layout.news_item;
    /**
     * Passed to NewsfeedGet to pick which feed list is requested; setList switches it.
     */
    private int listID=0;
    /**
     * Set by preloadNew when none of the fetched entries overlap the current list. In that case
     * showNew replaces the list instead of prepending, because entries between the two pages are
     * unknown.
     */
    private boolean clearForNew=false;

    public NewsView(Context context) {
        super(context);
        init();
    }
	/**
	 * Stores the row layout before init, so the adapter created there inflates it from the first
	 * row.
	 */
	public NewsView(Context context, int layout){
		super(context);
		itemLayout=layout;
		init();
	}

    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	/**
	 * Passing true skips building the children, leaving it to a later call of init (for example
	 * through a mode setter) once the caller has set up its state.
	 */
	public NewsView(Context c, boolean noinit){
		super(c);
		if(!noinit) init();
	}

    /**
     * Builds the children in stacking order: the list at the bottom, then the empty label, the big
     * spinner, the error view, and the new-posts banner on top.
     */
    protected void init() {
        // The mode setters call init() again on a view that a constructor already built.
        if (list != null)
            return;
        // One second after construction, creates 85 attachment views (20 photo, 20 common, 20
        // audio, 15 video, 5 signature, 5 album) through Attachment.getReusableView and passes
        // each straight back to Attachment.reuseView, so later rows can take them instead of
        // creating new ones.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!viewsPrecreated) {
                    String[] types = new String[]{"photo", "common", "audio", "video", "signature", "album"};
                    int[] nums = new int[]{20, 20, 20, 15, 5, 5};
                    for (int i = 0; i < types.length; i++) {
                        ArrayList<View> vs = new ArrayList<View>();
                        for (int j = 0; j < nums[i]; j++) {
                            vs.add(Attachment.getReusableView(getContext(), types[i]));
                        }
                        for (View v : vs) {
                            Attachment.reuseView(v, types[i]);
                        }
                    }
                    viewsPrecreated = true;
                }
            }
        }, 1000);
        setBackgroundColor(0xffe3e4e6);
        // The footer's only child is the small spinner. loadData, setList and onDataLoaded reach
        // it as getChildAt(0), so it must stay the first child.
        footerView = new FrameLayout(getContext());
        ProgressBar pb = new ProgressBar(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
        lp.gravity = Gravity.CENTER;
        pb.setLayoutParams(lp);
        footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
        footerView.addView(pb);
        pb.setVisibility(GONE);
        list = new RefreshableListView(getContext());
        // Adding the footer before setAdapter makes the list wrap the adapter in a
        // HeaderViewListAdapter, which updateList, notifyListChanged and invalidateList cast to.
        list.addFooterView(footerView);
        // Subclass hook that runs before the default adapter is set; a subclass may install its
        // own adapter there, which the null check then keeps.
        addHeaderViews();
        if(list.getAdapter()==null) list.setAdapter(createAdapter());
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setHeaderDividersEnabled(false);
        // On API 10 and below, the cache color hint is set to the background color so the list
        // keeps the same background while scrolling.
        if (Build.VERSION.SDK_INT <= 10) {
            list.setCacheColorHint(0xffe3e4e6);
            list.setBackgroundColor(0xffe3e4e6);
        }
        list.setTopColor(0xffe3e4e6);
        list.setPadding(0, 0, 0, 0);
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnRefreshListener(this);
        list.setSelector(R.drawable.highlight_post);
        list.setDrawSelectorOnTop(true);
        addView(list);
        // The wrapper loads row images through the adapter from createImageLoaderAdapter, and its
        // last-item callback drives paging.
        imgLoader = new ListImageLoaderWrapper(createImageLoaderAdapter(), list, new ListImageLoaderWrapper.Listener() {
            @Override
            public void onScrolledToLastItem() {
                // Proceeds when no load is running, or when the running load is only a preload.
                // Clearing preloading for a preload in flight makes its result go straight onto
                // the screen when it arrives (the short-batch branch then sees preloading false),
                // and preloadOnReady then queues the next preload.
                if (!dataLoading || preloading) {
                    if (moreAvailable) {
                        if (preloading) {
                            preloading = false;
                            preloadOnReady = true;
                        } else {
                            // Example: a first page of 20 showed 10 rows and queued 10. At the
                            // end, those 10 are appended at once and a 10-entry preload starts.
                            // onDataLoaded clears dataLoading first, which lets this loadData call
                            // start.
                            if (preloadedNews.size() > 0) {
                                onDataLoaded(preloadedNews, false);
                                preloadedNews.clear();
                                preloading = true;
                                loadData(false);
                            } else loadData(false);
                        }
                    }
                }
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onScrollStarted() {
            }
        });
        // The id equals the position in `news`, because NewsAdapter.getItemId returns the
        // position, so header offsets do not matter. A footer row gives an id outside `news`;
        // elementAt then throws, and the catch ignores the click.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                try {
                    NewsEntry e = news.elementAt((int) id);
                    if (e.type == 6 || e.type == 7)
                        return;
                    if (e.type == 4) {
                        Bundle args = new Bundle();
                        args.putCharSequence("title", e.text);
                        args.putInt("gid", -e.ownerID);
                        args.putInt("tid", e.postID);
                        // Opens the topic at the start of its last page of 20: with 47 comments
                        // the offset is 47 - 7 = 40.
                        args.putInt("offset", e.numComments - (e.numComments % 20));
                        Navigate.to("BoardTopicViewFragment", args, (Activity) getContext());
                        return;
                    }
                    // All other clickable types open the post screen with the whole entry and the
                    // admin flag.
                    Bundle args = new Bundle();
                    args.putParcelable("entry", e);
                    args.putBoolean("is_admin", isAdmin);
                    Navigate.to("PostViewFragment", args, (Activity) getContext());
                } catch (Exception x) {
                }
            }
        });
        // Attachments are reset when a row goes to the scrap heap, so a reused row does not keep
        // the previous entry's attachment views.
        list.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof NewsItemView) {
                    ((NewsItemView) view).resetAttachments();
                }
            }
        });
        // Empty label, centred by default; initWithSearch moves it to the top and changes its
        // text.
        noNewsView = new TextView(getContext());
        noNewsView.setTextColor(0xff777777);
        noNewsView.setText(R.string.no_news);
        noNewsView.setTextSize(17);
        noNewsView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER;
        noNewsView.setLayoutParams(lparams);
        noNewsView.setVisibility(GONE);
        addView(noNewsView);
        // Full-screen spinner for the first load. onError checks whether it is still visible to
        // decide between the error view and a toast.
        bigProgress = new ProgressBar(getContext());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        bigProgress.setLayoutParams(lp);
        bigProgress.setVisibility(VISIBLE);
        addView(bigProgress);
        // Restores the feed cursor saved by showNew and by feed refreshes. setCommentsMode reads
        // the comment keys instead.
        commentsFrom = getContext().getSharedPreferences("news", 0).getString("feed_from", "0");
        offset = getContext().getSharedPreferences("news", 0).getInt("feed_offset", 0);
        errorView = (ErrorView) inflate(getContext(), R.layout.error, null);
        // Retry hides the error, shows the big spinner again, and runs a refreshing load.
        errorView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(GONE);
                bigProgress.setVisibility(VISIBLE);
                loadData(true);
            }
        });
        errorView.setVisibility(GONE);
        addView(errorView);
        // The banner starts invisible and is shown and hidden only by updateNewPostsBtn; a tap
        // calls showNew.
        newPostsBtn = new OverlayTextView(getContext());
        newPostsBtn.setText("qweqwe");
        newPostsBtn.setTextColor(0xff3f9fe0);
        newPostsBtn.setTextSize(16);
        newPostsBtn.setBackgroundResource(R.drawable.bg_panel_new_posts);
        newPostsBtn.setGravity(Gravity.CENTER);
        newPostsBtn.setVisibility(INVISIBLE);
        newPostsBtn.setOverlay(R.drawable.highlight);
        newPostsBtn.setPadOverlay(true);
        newPostsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNew();
            }
        });
        addView(newPostsBtn,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Overridable factories; a subclass that replaces one of them must keep the item count and
     * image indexing in step with what its rows show.
     */
    protected ListAdapter createAdapter() {
		return new NewsAdapter();
	}

	protected ListImageLoaderAdapter createImageLoaderAdapter() {
		return new NewsPhotosAdapter();
	}

    protected void addHeaderViews() {
    }

    /**
     * Counts the displayed entries only, not preloaded or new ones.
     */
    public int getCount() {
        return news.size();
    }

    /**
     * Search mode starts with no cursor and with pulling disabled; the search branch of loadData
     * enables it again once a query is loaded. The empty label moves to the top and shows an
     * explanation instead of a spinner.
     */
    public void initWithSearch() {
        init();
        offset = 0;
        commentsFrom = "0";
        isSearchView = true;
        list.setRefreshEnabled(false);
        list.setDraggingEnabled(false);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        noNewsView.setLayoutParams(lparams);
        noNewsView.setGravity(Gravity.CENTER_HORIZONTAL);
        noNewsView.setText(R.string.news_search_explain);
        noNewsView.setVisibility(VISIBLE);
        noNewsView.setPadding(0, Global.scale(100), 0, 0);
        bigProgress.setVisibility(GONE);
    }

    /**
     * Fave mode pages by offset alone, and pull-to-refresh stays disabled.
     */
    public void initFave() {
        faveMode = true;
        init();
        offset = 0;
        commentsFrom = "0";
        list.setRefreshEnabled(false);
        list.setDraggingEnabled(false);
    }

    /**
     * Photos mode changes only colors and resources here; loadData also skips the feed cache for
     * it and blanks each entry's text.
     */
    public void initPhotos() {
        photosMode = true;
        init();
        offset = 0;
        commentsFrom = "0";
        list.setBackgroundColor(0xff1a1a1a);
        list.setCacheColorHint(0xff1a1a1a);
        list.setTopColor(0xff1a1a1a);
        list.setProgressResource(R.drawable.p2r_progress_white_anim);
        list.setArrowResource(R.drawable.ic_pull_arrow_white, R.drawable.ic_pull_arrow_white);
        list.setTextColor(0xffbebfc0);
        bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
    }

    /**
     * Inserts at the top without a duplicate check.
     */
    public void prepend(NewsEntry e) {
        news.add(0, e);
        updateList();
    }

    /**
     * An oid of 0 matches any owner. Only the first match is removed, and the method returns at
     * once, because continuing a Vector for-each after removing an element would throw
     * ConcurrentModificationException.
     */
    public void remove(int oid, int pid) {
        for (NewsEntry e : news) {
            if ((oid == 0 || e.ownerID == oid) && e.postID == pid) {
                news.remove(e);
                updateList();
                return;
            }
        }
    }

    /**
     * Matches like remove, overwrites the counters and sets or clears the like and repost flags
     * from the booleans.
     */
    public void update(int oid, int pid, int likes, int comments, int retweets, boolean liked, boolean retweeted) {
        for (NewsEntry e : news) {
            if ((oid == 0 || e.ownerID == oid) && e.postID == pid) {
                e.numLikes = likes;
                e.numComments = comments;
                e.numRetweets = retweets;
                // 8: liked by the user, 4: reposted by the user
                e.flag(8, liked);
                e.flag(4, retweeted);
                updateList();
                return;
            }
        }
    }

    /**
     * The wildcard here is the new entry's ownerID being 0. The index i follows the loop, so set
     * replaces the matching slot in place.
     */
    public void replace(NewsEntry ne) {
        int i = 0;
        for (NewsEntry e : news) {
            if ((ne.ownerID == 0 || e.ownerID == ne.ownerID) && e.postID == ne.postID) {
                news.set(i, ne);
                updateList();
                return;
            }
            i++;
        }
    }

    /**
     * Refills the list from NewsfeedCache. refresh is false, so preloadedNews is kept, and a null
     * result leaves the list empty.
     */
    public void reloadFromCache() {
        news.clear();
        onDataLoaded(NewsfeedCache.get(getContext()), false);
    }

    /**
     * Only updates the placeholder views: an empty query hides the spinner, while any other query
     * hides the label and shows the spinner. The load itself is started by the caller through
     * loadData.
     */
    public void setSearchQuery(String q) {
        searchQuery = q;
        if ("".equals(q)) {
            bigProgress.setVisibility(GONE);
        } else {
            noNewsView.setVisibility(GONE);
            bigProgress.setVisibility(VISIBLE);
        }
    }
	/**
	 * Updates the banner text when there are new entries, then animates only when the banner's
	 * visibility has to change, so repeated calls in the same state just refresh the text.
	 */
	final void updateNewPostsBtn(){
		boolean curState=newPostsBtn.getVisibility()==VISIBLE;
		boolean newState=newNews.size()>0;
		// Without an overlap the real count is unknown, so a generic label is used; otherwise the
		// plural form is chosen for the count, e.g. 3 entries use the form for 3.
		if(newNews.size()>0)
			if(clearForNew)
				newPostsBtn.setText(R.string.new_posts);
			else
				newPostsBtn.setText(Global.langPlural(R.array.new_posts, newNews.size(), getResources()));

		if(curState!=newState){
			if(newState){
				// The list slides down by the scaled height 39 with fillAfter. When the animation
				// ends, the fill is replaced by a real top margin of 39, so the list's touch area
				// matches where it is drawn. The banner slides in from -39 at the same time.
				TranslateAnimation anim=new TranslateAnimation(0f, 0f, 0f, Global.scale(39));
				anim.setDuration(300);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						list.clearAnimation();
						FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
						lp.topMargin=Global.scale(39);
						list.setLayoutParams(lp);
						updateList();
					}
				});
				list.startAnimation(anim);
				newPostsBtn.setVisibility(View.VISIBLE);
				anim=new TranslateAnimation(0f, 0f, Global.scale(-39), 0f);
				anim.setDuration(300);
				anim.setInterpolator(new DecelerateInterpolator());
				newPostsBtn.startAnimation(anim);
			}else{
				// When hiding, the margin is removed first and the list is animated from 39 back
				// to 0, so it appears to move up from its old place; the banner slides out and
				// becomes INVISIBLE only when its animation ends.
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.topMargin=0;
				list.setLayoutParams(lp);
				TranslateAnimation anim=new TranslateAnimation(0f, 0f, Global.scale(39), 0f);
				anim.setDuration(300);
				anim.setInterpolator(new DecelerateInterpolator());
				list.startAnimation(anim);


				anim=new TranslateAnimation(0f, 0f, 0f, Global.scale(-39));
				anim.setDuration(300);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						newPostsBtn.clearAnimation();
						newPostsBtn.setVisibility(View.INVISIBLE);
					}
				});
				newPostsBtn.startAnimation(anim);
			}
		}

	}
	/**
	 * Moves newNews onto the screen, then clears it and hides the banner, in one of two ways
	 * depending on clearForNew.
	 */
	private void showNew(){
		// Replacement case: the first 10 are shown and the rest are queued, e.g. 20 new entries
		// give 10 rows and 10 preloaded, and 6 give 6 rows. The cursor returned with them is saved
		// and applied, so paging continues after this batch.
		if(clearForNew){
			int firstPage=Math.min(10, newNews.size());
			news.clear();
			preloadedNews.clear();
			news.addAll(newNews.subList(0, firstPage));
			preloadedNews.addAll(newNews.subList(firstPage, newNews.size()));
			updateList();
			list.setSelectionFromTop(0,0);
			getContext().getSharedPreferences("news", 0).edit().putString("feed_from", newFrom).putInt("feed_offset", newOffset).commit();
			commentsFrom=newFrom;
			offset=newOffset;
			// The copy is needed because newNews is cleared right away, while the cache thread
			// reads the entries later.
			ArrayList<NewsEntry> forCache=new ArrayList<NewsEntry>();
			forCache.addAll(newNews);
			newNews.clear();
			new Thread(new Runnable(){
				@Override
				public void run(){
					NewsfeedCache.replace(forCache, getContext());
				}
			}).start();
			updateNewPostsBtn();
		}else{
			// Prepend case: selecting the old first entry (new count plus header count, e.g. 3 + 1
			// = 4) keeps the view still after the insert; 300 ms later the list jumps to the top.
			news.addAll(0, newNews);
			updateList();
			list.setSelection(newNews.size()+list.getHeaderViewsCount());
			list.postDelayed(new Runnable(){
				public void run(){
					list.setSelection(0);
				}
			}, 300);
			ArrayList<NewsEntry> forCache=new ArrayList<NewsEntry>();
			forCache.addAll(newNews);
			newNews.clear();
			new Thread(new Runnable(){
				public void run(){
					for(NewsEntry e:forCache){
						NewsfeedCache.add(e, getContext());
					}
				}
			}).start();
			updateNewPostsBtn();
		}
	}
	/**
	 * After 300 ms, requests the first 20 entries of the current listID and walks them from the
	 * top, collecting entries until one matches a shown entry by type, postID and ownerID.
	 * Example: with A, B, C, D fetched and C shown, newNews holds A and B and found is true; with
	 * no match, all 20 are kept and clearForNew becomes true.
	 */
	public void preloadNew(){
		postDelayed(new Runnable(){
			public void run(){
				newNewsReq=new NewsfeedGet("0", 0, 20, false, listID).setCallback(new NewsfeedGet.Callback(){
					public void success(ArrayList<NewsEntry> rnews, String rnewFrom, int rnewOffset){
						newNewsReq=null;
						newFrom=rnewFrom;
						newOffset=rnewOffset;
						newNews.clear();
						int numNew=0;
						boolean found=false;
						for(NewsEntry e:rnews){
							for(NewsEntry ne:news){
								if(e.type==ne.type && e.postID==ne.postID && e.ownerID==ne.ownerID){
									Log.i("vk", "Found intersection, numNew="+numNew);
									found=true;
									break;
								}
							}
							if(found){
								break;
							}else{
								numNew++;
								newNews.add(e);
							}
						}
						if(!found) Log.i("vk", "Not found intersection :(");
						clearForNew=!found;
						updateNewPostsBtn();
					}
					public void fail(int ecode, String emsg){
						newNewsReq=null;
					}
				}).exec(NewsView.this);
			}
		}, 300);
	}
	/**
	 * Saves the shown and queued entries and the scroll position (first visible row and its top,
	 * or 0 with no children) into Posts. The next feed load restores them before it reads the
	 * cache.
	 */
	public void beforeDestroy(){
		Posts.feed.clear();
		Posts.feed.addAll(news);
		Posts.preloadedFeed.clear();
		Posts.preloadedFeed.addAll(preloadedNews);
		Posts.feedItem=list.getFirstVisiblePosition();
		Posts.feedItemOffset=list.getChildCount()>0 ? list.getChildAt(0).getTop() : 0;
		Log.i("vk", "before destroy");
	}

	/**
	 * Picks the source by checking, in order, fave mode, a non-null search query, the plain feed
	 * and the comment feed. Each success path uses the same split: more than 10 entries are shown
	 * as 10 plus the rest queued, and shorter batches are queued when preloading or shown
	 * otherwise.
	 */
	public void loadData(final boolean refresh) {
		// When a load is already running, a pull-triggered call ends the refresh indicator so it
		// does not spin with no load behind it.
		if(dataLoading){
			// A pull that can't start a load ends its indicator.
			if(refresh)
				list.refreshDone();
			return;
		}
		Log.d("vk", "Load data!");
		dataLoading = true;
		footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : GONE);
		// A normal request asks for 20, so its result is split into 10 rows and 10 queued. A
		// preload asks for 10, which is never more than 10 and therefore goes whole into the
		// queue.
		final int pageSize = 20;
		final int preloadSize = 10;

		// The fave paging offset grows by the count requested rather than the count received, e.g.
		// 20 for a page and then 10 for the following preload.
		if (faveMode) {
			if (refresh)
				offset = 0;
			final int faveCount = preloading ? preloadSize : pageSize;
			new FaveGetPosts(offset, faveCount).setCallback(new FaveGetPosts.Callback() {
				@Override
				public void success(ArrayList<NewsEntry> news, int total) {
					offset += faveCount;
					if (news.size() > 10) {
						onDataLoaded(news.subList(0, 10), refresh);
						// Clearing the queue here also covers a refresh that onDataLoaded handled
						// by prepending, where it leaves preloadedNews untouched.
						if (refresh)
							preloadedNews.clear();
						for (int i = 10; i < news.size(); i++) {
							preloadedNews.add(news.get(i));
						}
					} else {
						// A short preload is only queued: the list, moreAvailable and the footer
						// stay as they were, and dataLoading is cleared here because onDataLoaded
						// is not called.
						if (preloading) {
							for (int i = 0; i < news.size(); i++) {
								preloadedNews.add(news.get(i));
							}
							dataLoading = false;
						} else {
							onDataLoaded(news, refresh);
						}
					}
					// If the user reached the end while this request ran, the next batch is
					// fetched right away as a preload.
					preloading = false;
					if (preloadOnReady) {
						preloadOnReady = false;
						preloading = true;
						loadData(false);
					}
				}

				@Override
				public void fail(int ecode, String emsg) {
					// Clears the load and prepend flags so the next attempt starts clean, ends the
					// pull indicator for refreshes, and lets onError choose between the error view
					// and a toast.
					dataLoading = false;
					prependNewEntries = false;
					refreshingOnStart = false;
					if (refresh)
						list.refreshDone();
					onError(ecode, emsg);
				}
			}).exec(NewsView.this);
			return;
		}
		if (searchQuery != null) {
			// A refresh restarts the search from the beginning of the results.
			if (refresh) {
				commentsFrom = "0";
				offset = 0;
			}
			// Re-enables the pull gestures that initWithSearch turned off, now that a query exists
			// to refresh.
			list.setRefreshEnabled(true);
			list.setDraggingEnabled(true);
			new NewsfeedSearch(searchQuery, commentsFrom, offset, preloading ? preloadSize : pageSize).setCallback(new NewsfeedSearch.Callback() {
				@Override
				public void success(ArrayList<NewsEntry> news, String newFrom, int newOffset) {
					// The cursor and offset from the server replace the local ones, so the next
					// page continues from there.
					commentsFrom = newFrom;
					offset = newOffset;
					if (news.size() > 10) {
						onDataLoaded(news.subList(0, 10), refresh);
						if (refresh)
							preloadedNews.clear();
						for (int i = 10; i < news.size(); i++) {
							preloadedNews.add(news.get(i));
						}
					} else {
						if (preloading) {
							for (int i = 0; i < news.size(); i++) {
								preloadedNews.add(news.get(i));
							}
							dataLoading = false;
						} else {
							onDataLoaded(news, refresh);
						}
					}
					preloading = false;
					if (preloadOnReady) {
						preloadOnReady = false;
						preloading = true;
						loadData(false);
					}
				}

				@Override
				public void fail(int ecode, String emsg) {
					dataLoading = false;
					prependNewEntries = false;
					refreshingOnStart = false;
					if (refresh)
						list.refreshDone();
					onError(ecode, emsg);
				}
			}).exec(NewsView.this);
			return;
		}
		if (!displayComments) {
			// A refresh brings the newest page itself, so a pending new-posts check is dropped.
			if (refresh && newNewsReq != null) {
				newNewsReq.cancel();
				newNewsReq = null;
			}
			// The cache is used only before anything has been loaded in this mode, when it has
			// entries, and outside photos mode. The Posts snapshot from beforeDestroy comes first
			// and restores the scroll position; otherwise the cache is read on a background thread
			// and the result is handed to the UI thread.
			if (lastUpdateTime <= 0
					&& NewsfeedCache.hasEntries(getContext()) && !photosMode) {
				if (Posts.feed.size() > 0) {
					onDataLoaded(Posts.feed, refresh);
					preloadedNews.addAll(Posts.preloadedFeed);
					list.setSelectionFromTop(Posts.feedItem, Posts.feedItemOffset);
				} else
					new Thread(new Runnable() {
						@Override
						public void run() {
							final ArrayList<NewsEntry> e = NewsfeedCache
									.get(getContext());
							((Activity) getContext())
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (e.size() > 10) {
												onDataLoaded(
														e.subList(0, 10),
														refresh);
												for (int i = 10; i < e.size(); i++) {
													preloadedNews.add(e.get(i));
												}
											} else {
												onDataLoaded(e, refresh);
											}
											// Set after onDataLoaded has stamped the current time,
											// so the refresh header shows the age of the cached
											// data instead of now.
											lastUpdateTime = NewsfeedCache
													.getUpdateTime(getContext());
										}
									});
							dataLoading = false;
						}
					}).start();
			} else {
				// Network path: a refresh restarts from the first page.
				if (refresh) {
					commentsFrom = "0";
					offset = 0;
				}
				new NewsfeedGet(commentsFrom, offset, preloading ? preloadSize
						: pageSize, photosMode, listID)
                        .setCallback(new NewsfeedGet.Callback() {
                            @Override
                            public void success(ArrayList<NewsEntry> news, String newFrom, int newOffset) {
                                // Checked again on success, because a new-posts check may have
                                // started while this request was running.
                                if (refresh && newNewsReq != null) {
                                    newNewsReq.cancel();
                                    newNewsReq = null;
                                }
                                // A refresh shows the newest entries itself, so the pending ones
                                // are dropped and the banner is hidden.
                                if (refresh) {
                                    newNews.clear();
                                    updateNewPostsBtn();
                                }
                                commentsFrom = newFrom;
                                offset = newOffset;
                                // The cache and the stored cursor are rewritten only by a refresh
                                // or by the first load in this mode, never by later pages and
                                // never in photos mode.
                                if ((refresh || lastUpdateTime == 0)
                                        && !photosMode) {
                                    NewsfeedCache.replace(news, getContext());
                                    getContext()
                                            .getSharedPreferences("news", 0)
                                            .edit()
                                            .putString("feed_from", newFrom)
                                            .putInt("feed_offset", newOffset)
                                            .commit();
                                }
                                // In photos mode the text is blanked, so rows are bound without
                                // post text.
                                if (photosMode) {
                                    for (NewsEntry e : news) {
                                        e.text = "";
                                        e.displayablePreviewText = "";
                                    }
                                }
                                if (news.size() > 10) {
                                    onDataLoaded(news.subList(0, 10), refresh);
                                    if (refresh)
                                        preloadedNews.clear();
                                    for (int i = 10; i < news.size(); i++) {
                                        preloadedNews.add(news.get(i));
                                    }
                                } else {
                                    if (preloading) {
                                        for (int i = 0; i < news.size(); i++) {
                                            preloadedNews.add(news.get(i));
                                        }
                                        dataLoading = false;
                                    } else {
                                        onDataLoaded(news, refresh);
                                    }
                                }
                                preloading = false;
                                if (preloadOnReady) {
                                    preloadOnReady = false;
                                    preloading = true;
                                    loadData(false);
                                }
                            }

                            @Override
                            public void fail(int ecode, String emsg) {
                                dataLoading = false;
                                prependNewEntries = false;
                                refreshingOnStart = false;
                                if (refresh)
                                    list.refreshDone();
                                onError(ecode, emsg);
                            }
                        }).exec(NewsView.this);
            }
            return;
        }
        // A refresh of the comment feed resets only the cursor; the offset is kept.
        if (refresh)
            commentsFrom = "0";
        // Uses the comments cache only if it was updated within the last 7200 seconds: with a
        // cache time T, a load at T + 7200 uses it and one at T + 7201 goes to the server.
        if (lastUpdateTime <= 0 && NewsfeedCommentsCache.hasEntries(getContext())
                && NewsfeedCommentsCache.getUpdateTime(getContext()) >= System.currentTimeMillis() / 1000 - 7200) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<NewsEntry> e = NewsfeedCommentsCache.get(getContext());
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (e.size() > 10) {
                                ArrayList<NewsEntry> nn = new ArrayList<NewsEntry>();
                                nn.addAll(e.subList(0, 10));
                                onDataLoaded(nn, refresh);
                                for (int i = 10; i < e.size(); i++) {
                                    preloadedNews.add(e.get(i));
                                }
                            } else {
                                onDataLoaded(e, refresh);
                            }
                            // As in the feed cache path, this replaces the time stamped by
                            // onDataLoaded with the cache's own update time.
                            lastUpdateTime = NewsfeedCommentsCache.getUpdateTime(getContext());
                        }
                    });
                    dataLoading = false;
                }
            }).start();
        } else {
            // This request takes no page size, so preloading only decides below where a short
            // result goes.
            new NewsfeedGetComments(commentsFrom, offset).setCallback(new NewsfeedGetComments.Callback() {
                @Override
                public void success(ArrayList<NewsEntry> news, String newFrom, int newOffset) {
                    // A returned cursor of "0" leaves the current cursor in place; the offset is
                    // never updated on this path, only saved to preferences.
                    if (!"0".equals(newFrom))
                        commentsFrom = newFrom;
                    if (refresh || lastUpdateTime == 0) {
                        NewsfeedCommentsCache.replace(news, getContext());
                        // Saved under the comment keys that setCommentsMode reads back.
                        getContext().getSharedPreferences("news", 0).edit().putString("comments_from", newFrom).putInt("comments_offset", newOffset)
                                .commit();
                    }
                    if (news.size() > 10) {
                        onDataLoaded(news.subList(0, 10), refresh);
                        if (refresh)
                            preloadedNews.clear();
                        for (int i = 10; i < news.size(); i++) {
                            preloadedNews.add(news.get(i));
                        }
                    } else {
                        if (preloading) {
                            for (int i = 0; i < news.size(); i++) {
                                preloadedNews.add(news.get(i));
                            }
                            dataLoading = false;
                        } else {
                            onDataLoaded(news, refresh);
                        }
                    }
                    preloading = false;
                    if (preloadOnReady) {
                        preloadOnReady = false;
                        preloading = true;
                        loadData(false);
                    }
                }

                @Override
                public void fail(int ecode, String emsg) {
                    dataLoading = false;
                    if (refresh)
                        list.refreshDone();
                    onError(ecode, emsg);
                }
            }).exec(NewsView.this);
        }
    }

	/**
	 * Switching to another list clears the view state, the banner and any pending new-posts check,
	 * and returns true so the caller can start a load. The same id returns false and changes
	 * nothing.
	 */
	public boolean setList(int id){
		if(id!=listID){
			listID=id;
			bigProgress.setVisibility(VISIBLE);
			news.clear();
			updateList();
			moreAvailable=false;
			footerView.getChildAt(0).setVisibility(GONE);
			noNewsView.setVisibility(GONE);
			newNews.clear();
			if(newNewsReq!=null){
				newNewsReq.cancel();
				newNewsReq=null;
			}

			updateNewPostsBtn();
			return true;
		}
		return false;
	}

	/**
	 * Relies on NewsEntry.equals, so what counts as a duplicate is defined there.
	 */
	private boolean containsEntry(NewsEntry e){
		for(NewsEntry en:news)
			if(en.equals(e))
				return true;
		return false;
	}

	/**
	 * A null batch is ignored and leaves the spinner and flags as they are.
	 */
	protected void onDataLoaded(List<NewsEntry> news, boolean refresh) {
		Log.i("vk", "on data loaded, news=" + news + ", thread=" + Thread.currentThread().getName());
		if (news == null)
            return;
        int firstVisible = list.getFirstVisiblePosition();
        int numAdded = 0;
        // A refresh started by refresh() switches to prepending when the user has scrolled away
        // from the top, so the rows they are reading do not move.
        if (refreshingOnStart && !prependNewEntries)
            prependNewEntries = firstVisible > 0;
        if (prependNewEntries) {
            // Walking backwards while inserting at 0 keeps the response order: for [A, B, C] with
            // B already shown, C and then A are inserted, giving A, C, … with numAdded 2.
            for (int i = news.size() - 1; i >= 0; i--) {
                if (!containsEntry(news.get(i))) {
                    this.news.add(0, news.get(i));
                    numAdded++;
                }
            }
        } else {
            // Without prepending, a refresh replaces both the list and the queue, and any other
            // load appends with no duplicate check.
            if (refresh) {
                this.news.clear();
                preloadedNews.clear();
            }
            for (NewsEntry e : news) {
                this.news.add(e);
            }
        }
        // The offset is measured before the adapter is notified, so it reflects the old layout; it
        // stays -1 when there are too few children.
        int itemOffset = -1;
        if (refreshingOnStart) {
            if (firstVisible == 0) {
                if (list.getChildCount() > 2)
                    itemOffset = list.getChildAt(2).getTop();
            } else {
                if (list.getChildCount() > 0)
                    itemOffset = list.getChildAt(0).getTop();
            }
        }
        updateList();
        boolean animate = true;
        if (refresh && prependNewEntries) {
            // Keeps the same entry in view: if the first visible row was 5 and 3 entries were
            // added, row 8 is selected at the old top offset.
            list.setSelectionFromTop(firstVisible + numAdded, itemOffset);
            // Because prependNewEntries is true here, this reduces to firstVisible == 0 &&
            // numAdded == 0: the refresh indicator closes with animation only when the list was at
            // the top and nothing was added.
            animate = !prependNewEntries || (firstVisible == 0 && numAdded == 0);
            prependNewEntries = false;
        }
        bigProgress.clearAnimation();
        noNewsView.clearAnimation();
        bigProgress.setVisibility(GONE);
        // Based on this batch, not the whole list, so an empty batch stops further end-of-list
        // loads.
        moreAvailable = news.size() > 0;
        footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : GONE);
        dataLoading = false;
        if (refresh)
            list.refreshDone(animate);
        lastUpdateTime = (int) (System.currentTimeMillis() / 1000);
        noNewsView.setVisibility(this.news.size() > 0 ? GONE : VISIBLE);
        // Both flags describe a single load and are reset so the next load starts without them.
        prependNewEntries = false;
        refreshingOnStart = false;
    }

	/**
	 * A full-screen error appears only during a first load, when nothing is shown and the big
	 * spinner is still visible; otherwise a toast is shown and the current list stays.
	 */
	protected void onError(int code, String text){
		if(news.size()==0 && bigProgress.getVisibility()==VISIBLE){
			Global.showViewAnimated(bigProgress, false, 300);
			Global.showViewAnimated(errorView, true, 300);
		}else{
			Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
		}
	}

	protected void setEmptyLabel(int resID){
		noNewsView.setText(resID);
	}
	/**
	 * The given value is the top padding; the other sides get the scaled value 7.
	 */
	protected void setEmptyPadding(int p){
		noNewsView.setPadding(Global.scale(7), p, Global.scale(7), Global.scale(7));
	}

	/**
	 * Reads the cursor for the chosen feed from its own preference keys and resets lastUpdateTime,
	 * so the next loadData may serve that feed's cache. The row layout change affects only rows
	 * inflated afterwards, so this must be called before the list creates rows.
	 */
	public void setCommentsMode(boolean comments) {
        displayComments = comments;
        commentsFrom = getContext().getSharedPreferences("news", 0).getString(comments ? "comments_from" : "feed_from", "0");
        offset = getContext().getSharedPreferences("news", 0).getInt(comments ? "comments_offset" : "feed_offset", 0);
        lastUpdateTime = 0;
        itemLayout = R.layout.news_item_feedback;
    }

    /**
     * Posts to the UI thread through the Activity, so it can be called from the cache threads. The
     * cast depends on the adapter having been wrapped because of the footer.
     */
    public void updateList() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                imgLoader.updateImages();
                noNewsView.clearAnimation();
                // Once a search query has been entered, an empty result shows the "nothing found"
                // text instead of the search explanation.
                if (isSearchView && searchQuery != null && searchQuery.length() > 0) {
                    noNewsView.setText(R.string.nothing_found);
                }
                noNewsView.setVisibility(news.size() > 0 ? GONE : VISIBLE);
            }
        });
    }

    /**
     * Unlike updateList, this only notifies the adapter; it neither refreshes images nor updates
     * the empty label.
     */
    public void notifyListChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * items and acts are filled in parallel, so a menu item id or dialog index maps straight to
     * its action code in acts.
     */
    private void showItemOptions(final NewsItemView view) {
        final ArrayList<String> items = new ArrayList<String>();
        final ArrayList<String> acts = new ArrayList<String>();
        if (canHideFromFeed()) {
            items.add(getResources().getString(R.string.hide_from_newsfeed));
            acts.add("hide");
        }
        // 32: repost, 64: can delete, 128: can edit
        if (view.e.flag(32) && view.e.retweetOrigTime > 0) {
            items.add(getResources().getString(R.string.show_original_post));
            acts.add("orig");
        }
        items.add(getResources().getString(R.string.copy_link));
        acts.add("link");
        if (view.e.flag(64) || view.e.ownerID == Global.uid || view.e.userID == Global.uid) {
            items.add(getResources().getString(R.string.delete));
            acts.add("del");
        }
        // Editing is offered for 86400 seconds after the post time: posted at T, it is shown at T
        // + 86399 and gone at T + 86400.
        if (view.e.flag(128) && view.e.time_l + 86400 > System.currentTimeMillis() / 1000) {
            items.add(getResources().getString(R.string.edit));
            acts.add("edit");
        }
        // PopupMenu exists from API 11, anchored to the row's options button; older versions get a
        // list dialog with the same items.
        if (Build.VERSION.SDK_INT >= 11) {
            PopupMenu pm = new PopupMenu(getContext(), view.findViewById(R.id.post_options_btn));
            for (int i = 0; i < items.size(); i++) {
                pm.getMenu().add(0, i, 0, items.get(i));
            }
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    performPostAction(acts.get(item.getItemId()), view.e);
                    return true;
                }
            });
            pm.show();
        } else {
            new VKAlertDialog.Builder(getContext()).setItems(items.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performPostAction(acts.get(which), view.e);
                }
            }).show();
        }
    }

    /**
     * Each action code runs its own block; only one of them matches a given call.
     */
    private void performPostAction(String act, final NewsEntry e) {
        if ("hide".equals(act)) {
            hideSource(e);
        }
        if ("link".equals(act)) {
            String ln = "http://vk.com/";
            if (e.type == 0)
                ln += "wall";
            else if (e.type == 2)
                ln += "video";
            else if (e.type == 1)
                ln += "photo";
            else if (e.type == 4)
                ln += "topic";
            // The link is a type word followed by owner and post id, e.g. type 0 with owner -5 and
            // post 7 ends in "wall-5_7". Other types get no type word.
            ln += e.ownerID + "_" + e.postID;
            // The text-package clipboard manager is used, which is available on every API level.
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(ln);
            Toast.makeText(getContext(), R.string.link_copied, Toast.LENGTH_SHORT).show();
        }
        if ("orig".equals(act)) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/wall" + e.retweetUID + "_" + e.retweetOrigId)));
        }
        // Reposts edit only their own comment through a dialog; other posts open NewPostActivity
        // with the entry.
        if ("edit".equals(act)) {
            if (e.flag(32)) {
                editRepostComment(e, e.retweetText);
            } else {
                Intent intent = new Intent(getContext(), NewPostActivity.class);
                intent.putExtra("edit", e);
                getContext().startActivity(intent);
            }
        }
        // Deletion runs only after the user confirms.
        if ("del".equals(act)) {
            new VKAlertDialog.Builder(getContext()).setTitle(R.string.confirm).setMessage(R.string.delete_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deletePost(e);
                        }
                    }).setNegativeButton(R.string.no, null).show();
        }
    }

    /**
     * Offers a four-line field prefilled with the text. saveRepostComment calls this again with
     * the typed text when saving fails, so the user's edit is kept for another try.
     */
    private void editRepostComment(final NewsEntry e, String text) {
        final EditText edit = new EditText(getContext());
        edit.setText(text);
        edit.setLines(4);
        edit.setGravity(Gravity.TOP);
        new VKAlertDialog.Builder(getContext()).setTitle(R.string.add_comment_hint).setView(edit)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRepostComment(e, edit.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * On success the entry is updated in memory and then in each cache that holds it: the user's
     * wall cache when the current user owns the post, and the feed cache when the owner is also
     * the author. A broadcast lets other screens replace their copy.
     */
    private void saveRepostComment(final NewsEntry e, final String newComment) {
        new WallEdit(e.postID, e.ownerID, newComment).setCallback(new WallEdit.Callback() {
            @Override
            public void success() {
                Toast.makeText(getContext(), R.string.post_edit_saved, Toast.LENGTH_SHORT).show();
                e.retweetText = newComment;
                if (e.ownerID == Global.uid) {
                    UserWallCache.remove(e.postID, getContext());
                    UserWallCache.add(e, getContext());
                }
                if (e.ownerID == e.userID) {
                    NewsfeedCache.remove(e.ownerID, e.postID, getContext());
                    NewsfeedCache.add(e, getContext());
                }
                Intent intent = new Intent("com.syvitix.androidnmw5.POST_REPLACED");
                intent.putExtra("entry", e);
                getContext().sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
                updateList();
            }

            @Override
            public void fail(int ecode, String emsg) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                editRepostComment(e, newComment);
            }
        }).wrapProgress(getContext()).exec((Activity) getContext());
    }

    /**
     * After the ban succeeds, removes every entry whose author is the banned owner. Matches are
     * collected first and removed afterwards, so the Vector is not changed while it is being
     * iterated. A positive ownerID gets the user message, any other the group message.
     */
    private void hideSource(final NewsEntry de) {
        new NewsfeedAddBan(de.ownerID).setCallback(new NewsfeedAddBan.Callback() {
            @Override
            public void success() {
                ArrayList<NewsEntry> toRemove = new ArrayList<NewsEntry>();
                for (NewsEntry e : news) {
                    if (e.userID == de.ownerID) {
                        toRemove.add(e);
                    }
                }
                for (NewsEntry e : toRemove) {
                    news.remove(e);
                }
                Toast.makeText(getContext(), de.ownerID > 0 ? R.string.news_banned_user : R.string.news_banned_group, Toast.LENGTH_LONG).show();
                updateList();
            }

            @Override
            public void fail(int ecode, String emsg) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(getContext()).exec(NewsView.this);
    }

    /**
     * On success the entry is removed locally, and owner and post ids are broadcast so other
     * screens drop it. On failure, code -1 shows err_text and every other code shows the generic
     * error.
     */
    private void deletePost(final NewsEntry e) {
        new WallDelete(e.ownerID, e.postID, e.type).setCallback(new WallDelete.Callback() {
            @Override
            public void success() {
                news.remove(e);
                Intent intent = new Intent("com.syvitix.androidnmw5.POST_DELETED");
                intent.putExtra("owner_id", e.ownerID);
                intent.putExtra("post_id", e.postID);
                getContext().sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
                updateList();
            }

            @Override
            public void fail(int ecode, String emsg) {
                Toast.makeText(getContext(), ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(getContext()).exec(NewsView.this);
    }

    /**
     * Hiding a source is offered only in the plain feed and photos modes; subclasses may override
     * this.
     */
    protected boolean canHideFromFeed() {
        return !displayComments && !isSearchView && !faveMode;
    }

    /**
     * Invalidating instead of just notifying makes the list discard its current rows and rebuild
     * them.
     */
    public void invalidateList() {
        post(new Runnable() {
            @Override
            public void run() {
                ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
                imgLoader.updateImages();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pending new entries are dropped before the refresh loads the newest page itself.
        newNews.clear();
        updateNewPostsBtn();
        loadData(true);
    }

    @Override
    public String getLastUpdatedTime() {
        return lastUpdateTime > 0 ? (getResources().getString(R.string.updated) + " " + Global.langDateRelativeNoDiff(lastUpdateTime, getResources())) : getResources().getString(R.string.not_updated);
    }

    /**
     * Stores the flags that onDataLoaded reads before starting the list's refresh, so a refresh
     * started in code can keep the user's position.
     */
    public void refresh(boolean prepend) {
        prependNewEntries = prepend;
        refreshingOnStart = true;
        list.refresh();
    }

    /**
     * Images are released 300 ms later, so a quick pause and resume keeps them on screen.
     */
    public void onPause() {
        postDelayed(onPauseRunnable = new Runnable() {
            @Override
            public void run() {
                Global.removeImages(list);
                imgLoader.clear();
                onPauseRunnable = null;
            }
        }, 300);
    }

    public void onResume() {
        if (onPauseRunnable != null) {
            removeCallbacks(onPauseRunnable);
            onPauseRunnable = null;
        }
        imgLoader.activate();
    }

    @Override
    public void onScrolled(float translation) {
    }

    /**
     * Image indexes per item: 0 is the author photo, 1 is the repost author when flag 32 is set,
     * then each photo, video, geo and thumbnailed document attachment in order, then the last
     * commenter's photo. A repost with 2 photos and a last comment counts 1 + 2 + 1 + 1 = 5.
     */
    protected class NewsPhotosAdapter extends ListImageLoaderAdapter {
        @Override
        public int getItemCount() {
            return news.size();
        }

        @Override
        public int getImageCountForItem(int item) {
            int count = 1;
            for (Attachment att : news.elementAt(item).attachments) {
                if ((att instanceof PhotoAttachment) || (att instanceof VideoAttachment) || (att instanceof GeoAttachment)
                        || ((att instanceof DocumentAttachment) && (((DocumentAttachment) att).thumb != null) && (((DocumentAttachment) att).thumb.length() > 0)))
                    count++;
            }
            if (news.elementAt(item).lastCommentUserPhoto != null)
                count++;
            if (news.elementAt(item).flag(32))
                count++;
            return count;
        }

        @Override
        public String getImageURL(int item, int image) {
            try {
                switch (image) {
                    case 0:
                        return news.elementAt(item).userPhotoURL;
                    // Without flag 32, case 1 falls out of the switch and is looked up among the
                    // attachments, where the first image has index 1.
                    case 1:
                        if (news.get(item).flag(32))
                            return news.get(item).retweetUserPhoto;
                }
                // For reposts, index 2 becomes attachment image 1. In the example above, image 4
                // becomes 3, matches no attachment, and returns the commenter's photo.
                if (news.get(item).flag(32))
                    image--;
                int imgindex = 0;
                for (Attachment att : news.elementAt(item).attachments) {
                    if (att instanceof PhotoAttachment) {
                        imgindex++;
                        if (imgindex == image)
                            return ((PhotoAttachment) att).getThumbURL();
                    } else if (att instanceof VideoAttachment) {
                        imgindex++;
                        if (imgindex == image)
                            return ((VideoAttachment) att).image;
                    } else if (att instanceof GeoAttachment) {
                        imgindex++;
                        if (imgindex == image) {
                            GeoAttachment ga = (GeoAttachment) att;
                            return Global.getStaticMapURL(ga.lat, ga.lon, 300, 130);
                        }
                    } else if (att instanceof DocumentAttachment) {
                        if ((((DocumentAttachment) att).thumb != null) && (((DocumentAttachment) att).thumb.length() > 0)) {
                            imgindex++;
                            if (imgindex == image)
                                return ((DocumentAttachment) att).thumb;
                        }
                    }
                }
                return news.elementAt(item).lastCommentUserPhoto;
            } catch (Exception x) {
                return null;
            }
        }

        /**
         * Runs on the UI thread, finds the first visible row tagged with this item and places the
         * bitmap there. imgindex counts image attachments to match getImageURL, while index counts
         * every attachment to find its child in the container: for attachments [audio, photo], the
         * photo is image 1 and child 1.
         */
        @Override
        public void imageLoaded(final int item, final int _image, final Bitmap bitmap) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (View view : visibleViews) {
                        if (view == null || view.getTag() == null || ((Integer) view.getTag()).intValue() != item)
                            continue;
                        try {
                            int image = _image;
                            if (image == 0)
                                ((ImageView) view.findViewById(R.id.user_photo)).setImageBitmap(bitmap);
                            else if (image == 1 && news.get(item).flag(32)) {
                                ((ImageView) view.findViewById(R.id.post_retweet_photo)).setImageBitmap(bitmap);
                            } else {
                                if (news.get(item).flag(32))
                                    image--;
                                int imgindex = 0;
                                int index = 0;
                                for (Attachment att : news.elementAt(item).attachments) {
                                    // Album attachments are matched before the photo check and get
                                    // their bitmap on the inner album image view.
                                    if (att instanceof AlbumAttachment) {
                                        imgindex++;
                                        if (imgindex != image) {
                                            index++;
                                            continue;
                                        }
                                        ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                .getChildAt(index).findViewById(R.id.attach_album_image)).setImageBitmap(bitmap);
                                        ((PhotoAttachment.FixedSizeImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                .getChildAt(index).findViewById(R.id.attach_album_image)).animateAlpha();
                                        return;
                                    }
                                    if (att instanceof PhotoAttachment) {
                                        imgindex++;
                                        if (imgindex != image) {
                                            index++;
                                            continue;
                                        }
                                        ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                .getChildAt(index)).setImageBitmap(bitmap);
                                        ((PhotoAttachment.FixedSizeImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                .getChildAt(index)).animateAlpha();
                                        return;
                                    }
                                    if (att instanceof VideoAttachment) {
                                        imgindex++;
                                        if (imgindex == image) {
                                            ((VideoAttachView) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                    .getChildAt(index)).setImageBitmap(bitmap);
                                            return;
                                        }
                                    } else if (att instanceof GeoAttachment) {
                                        imgindex++;
                                        if (imgindex == image) {
                                            ((ImageView) ((ViewGroup) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                    .getChildAt(index)).findViewById(1)).setImageBitmap(bitmap);
                                            return;
                                        }
                                    } else if ((att instanceof DocumentAttachment) && ((DocumentAttachment) att).thumb != null
                                            && ((DocumentAttachment) att).thumb.length() > 0) {
                                        imgindex++;
                                        if (imgindex == image) {
                                            ((ImageView) ((ViewGroup) ((ViewGroup) view.findViewById(R.id.post_attach_container))
                                                    .getChildAt(index)).findViewById(R.id.att_doc_thumb)).setImageBitmap(bitmap);
                                            return;
                                        }
                                    }
                                    index++;
                                }
                                // When no attachment took the bitmap, it belongs to the last
                                // commenter's photo, if the row layout has that view.
                                if (view.findViewById(R.id.ncomm_photo) != null)
                                    ((ImageView) view.findViewById(R.id.ncomm_photo)).setImageBitmap(bitmap);
                            }
                        } catch (Exception x) {
                            Log.w("vk", x);
                        }
                        return;
                    }
                }
            });
        }
    }

    /**
     * getItem and getItemId both return the position; the click handler relies on the id being the
     * index into `news`.
     */
    protected class NewsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return news.size();
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows of types 6, 7 and 9 are not clickable. areAllItemsEnabled must then return false,
         * as the list requires when isEnabled varies by position.
         */
        @Override
        public boolean isEnabled(int position) {
            if (news.get(position).type == 6
                    || news.get(position).type == 7 || news.get(position).type == 9)
                return false;
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int pos) {
            return 1;
        }

        /**
         * A reused row is reset and rebound. A new row is registered in visibleViews and gets its
         * listeners once; the listeners read the entry from the parent row at click time, so they
         * stay correct after reuse.
         */
        @Override
        public View getView(int position, View cview, ViewGroup group) {
            NewsItemView view;
            if (cview != null && cview instanceof NewsItemView) {
                view = (NewsItemView) cview;
                view.reset();
            } else {
                view = (NewsItemView) inflate(getContext(), itemLayout, null);
                visibleViews.add(view);
                int i;
                // Layouts that have a profile button use it as the target; otherwise the author
                // photo opens the profile.
                if (view.findViewById(R.id.user_profile_btn) == null)
                    i = R.id.user_photo;
                else
                    i = R.id.user_profile_btn;
                view.findViewById(i).setTag(Integer.valueOf(1));
                view.findViewById(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putInt("id", ((NewsItemView) v.getParent()).e.userID);
                        Navigate.to("ProfileFragment", args, (Activity) getContext());
                    }
                });
                if (view.findViewById(R.id.post_options_btn) != null) {
                    view.findViewById(R.id.post_options_btn).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showItemOptions((NewsItemView) v.getParent());
                        }
                    });
                }
                // In comment mode, the like and repost buttons are restyled from flags 8 and 4
                // whenever the row's info updates, with scaled side padding 10 when the count is
                // above zero and 15 otherwise.
                if (displayComments) {
                    view.setOnInfoUpdateListener(new NewsItemView.OnInfoUpdateListener() {
                        @Override
                        public void onInfoUpdate(NewsItemView view, NewsEntry e) {
                            if (e.flag(8)) {
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post_act);
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_act_hl);
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setTextColor(0xffffffff);
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_liked, 0, 0, 0);
                            } else {
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post);
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_hl);
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setTextColor(0xff999999);
                                ((OverlayTextView) view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_like, 0, 0, 0);
                            }
                            view.findViewById(R.id.post_likes).setPadding(Global.scale(e.numLikes > 0 ? 10 : 15), 0, Global.scale(e.numLikes > 0 ? 10 : 15), 0);
                            if (e.flag(4)) {
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post_act);
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_act_hl);
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setTextColor(0xffffffff);
                                ((OverlayTextView) view.findViewById(R.id.post_reposts))
                                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_reposted, 0, 0, 0);
                            } else {
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post);
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_hl);
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setTextColor(0xff999999);
                                ((OverlayTextView) view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_repost, 0,
                                        0, 0);
                            }
                            view.findViewById(R.id.post_reposts)
                                    .setPadding(Global.scale(e.numRetweets > 0 ? 10 : 15), 0, Global.scale(e.numRetweets > 0 ? 10 : 15), 0);
                        }
                    });
                }
            }
            final NewsEntry e = news.get(position);
            view.setData(e, photosMode);
            // Images already in the loader are set at once; others get placeholders chosen by the
            // sign of the id (user or group) and by photos mode, and are filled later by
            // imageLoaded.
            if (imgLoader.isAlreadyLoaded(news.elementAt(position).userPhotoURL))
                ((ImageView) view.findViewById(R.id.user_photo)).setImageBitmap(ImageCache.get(news.elementAt(position).userPhotoURL));
            else
                ((ImageView) view.findViewById(R.id.user_photo)).setImageResource(news.elementAt(position).userID > 0 ? (photosMode ? R.drawable.user_placeholder_dark : R.drawable.user_placeholder) : (photosMode ? R.drawable.group_placeholder_dark : R.drawable.group_placeholder));
            if (news.get(position).flag(32)) {
                if (imgLoader.isAlreadyLoaded(news.elementAt(position).retweetUserPhoto))
                    ((ImageView) view.findViewById(R.id.post_retweet_photo)).setImageBitmap(ImageCache.get(news.elementAt(position).retweetUserPhoto));
                else
                    ((ImageView) view.findViewById(R.id.post_retweet_photo)).setImageResource(news.elementAt(position).retweetUID > 0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
            }
            // idx is the container child for each attachment and advances for every attachment,
            // matching index in imageLoaded.
            int idx = 0;
            for (Attachment att : news.elementAt(position).attachments) {
                if (att instanceof AlbumAttachment) {
                    String src = ((PhotoAttachment) att).getThumbURL();
                    if (imgLoader.isAlreadyLoaded(src) && imgLoader.get(src) != null) {
                        ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx).findViewById(R.id.attach_album_image))
                                .setImageBitmap(imgLoader.get(src));
                        ((PhotoAttachment.FixedSizeImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx).findViewById(R.id.attach_album_image)).dontAnimate();
                    } else {
                        ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx).findViewById(R.id.attach_album_image))
                                .setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
                    }
                } else if (att instanceof PhotoAttachment) {
                    String src = ((PhotoAttachment) att).getThumbURL();
                    Log.i("vk", "src=" + src);
                    if (imgLoader.isAlreadyLoaded(src) && imgLoader.get(src) != null) {
                        ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageBitmap(imgLoader.get(src));
                        ((PhotoAttachment.FixedSizeImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx)).dontAnimate();
                    } else {
                        ((ImageView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
                    }
                } else if (att instanceof VideoAttachment) {
                    String src = ((VideoAttachment) att).image;
                    // A video preview is set only once its image is loaded; no placeholder is
                    // applied here.
                    if (imgLoader.isAlreadyLoaded(src)) {
                        ((VideoAttachView) ((ViewGroup) view.findViewById(R.id.post_attach_container)).getChildAt(idx)).setImageBitmap(imgLoader.get(src));
                    }
                }
                idx++;
            }
            if (news.elementAt(position).lastComment != null) {
                if (imgLoader.isAlreadyLoaded(news.elementAt(position).lastCommentUserPhoto))
                    ((ImageView) view.findViewById(R.id.ncomm_photo)).setImageBitmap(imgLoader.get(news.elementAt(position).lastCommentUserPhoto));
                else
                    ((ImageView) view.findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.user_placeholder);
            }
            // The row's tag is its position, which imageLoaded uses to find where a loaded bitmap
            // belongs.
            view.setTag(Integer.valueOf(position));
            return view;
        }
    }
}
