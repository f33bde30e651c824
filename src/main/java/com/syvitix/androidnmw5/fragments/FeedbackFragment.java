/*
 * Shows a two-tab screen, notifications first and comments second, with a tab strip above a pager.
 * Notifications load at once if the shared static list is empty. They also refresh when unseen
 * notifications exist or the last update is over two hours old, and unseen ones are marked viewed
 * with a counter broadcast. Comments load only the first time their tab is selected. The pager
 * reuses the same two views, built in onAttach, for every page.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.LongPollService;
import com.syvitix.androidnmw5.NewsView;
import com.syvitix.androidnmw5.NotificationsView;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.NotificationsMarkAsViewed;

public class FeedbackFragment extends SherlockFragment {
  private LinearLayout contentView;

  private NewsView commentsView;
  private NotificationsView notifyView;
  private ViewPager pager;
  private PagerSlidingTabStrip tabs;
  /**
   * Set on the first selection of the comments tab so later visits to tab 1 do not reload it.
   */
  private boolean commentsLoaded=false;

  @Override
  public void onAttach(Activity act) {
    super.onAttach(act);

    SherlockFragmentActivity sa=getSherlockActivity();
    sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    sa.getSupportActionBar().setDisplayShowTitleEnabled(true);

    act.setTitle(R.string.feedback);

    contentView=new LinearLayout(act);
    commentsView = new NewsView(act);
    commentsView.setCommentsMode(true);

    notifyView = new NotificationsView(act);
    if (NotificationsView.notifications==null || NotificationsView.notifications.size()==0) {
      notifyView.loadData(false);
    }
    // Refresh when there are unseen notifications or the last update is older than two hours
    if (LongPollService.numNotifications > 0 || (int)(System.currentTimeMillis() / 1000L) - getActivity().getSharedPreferences((String) null, 0).getInt("notifications_updated", 0) > 7200) {
      // Example: a stored value of 1000 and a current time of 9000 seconds give a gap of 8000,
      // over 7200, so the list refreshes. With no stored value, the default 0 makes the gap the
      // full epoch time, so a first visit always refreshes.
      notifyView.refresh();
      if (LongPollService.numNotifications > 0) {
        new NotificationsMarkAsViewed().setCallback(new NotificationsMarkAsViewed.Callback() {
          public void success() {
            // The counter is zeroed only after the server accepts the mark. The COUNTERS_UPDATED
            // broadcast, limited to holders of the data permission, lets other screens redraw
            // their badges. A failure leaves the count, so the next visit tries again.
            LongPollService.numNotifications = 0;
            VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.COUNTERS_UPDATED"), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
          }

          public void fail(int ecode, String emsg) {
          }
        }).exec();
      }
    }

    pager=new ViewPager(act);
    pager.setAdapter(new FeedbackPagerAdapter());
    tabs=new PagerSlidingTabStrip(act);
    tabs.setViewPager(pager);

    tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {
      }

      @Override
      public void onPageSelected(int i) {
        // Tab 0 needs no such check because its data was requested above.
        if (i==1 && !commentsLoaded){
          commentsView.loadData(true);
          commentsLoaded=true;
        }
      }

      @Override
      public void onPageScrollStateChanged(int i) {
      }
    });

    tabs.setBackgroundResource(R.color.tab_bg);
    tabs.setIndicatorColorResource(R.color.tab_indicator);

    contentView.setOrientation(LinearLayout.VERTICAL);
    // The tab strip gets a fixed height of 48 scaled units, and the pager fills the rest.
    contentView.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Global.scale(48)));
    contentView.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return contentView;
  }

  private class FeedbackPagerAdapter extends PagerAdapter {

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
      // Only positions 0 and 1 arise because getCount returns 2. Each maps to one persistent view,
      // which is also the object isViewFromObject compares against.
      View v = null;

      switch (position) {
        case 0:
          v = notifyView;
          break;
        case 1:
          v = commentsView;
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
          v = notifyView;
          break;
        case 1:
          v = commentsView;
          break;
      }

      // Only detaches the view; the field keeps it, so scrolling back re-adds the same view with
      // its loaded data.
      container.removeView(v);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String res = null;

      switch (position) {
        case 0:
          res = getString(R.string.replies);
          break;
        case 1:
          res = getString(R.string.comments);
          break;
      }

      return res;
    }
  }
}
