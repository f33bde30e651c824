/*
 * While attached, switches the host activity's action bar to a black background and restyles the
 * optional badge view to match; on detach it restores the default bar and badge and clears any
 * action-bar tabs.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.R;

public class DarkBarFragment extends SherlockFragment {
  @Override
  public void onAttach(Activity act) {
    super.onAttach(act);
    SherlockFragmentActivity sa=getSherlockActivity();
    sa.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black));
    // The badge is optional in the host layout; its top padding is set to a scaled -1 while the
    // other sides keep their current values.
    if (getActivity().findViewById(R.id.badge)!=null){
      getActivity().findViewById(R.id.badge).setBackgroundResource(R.drawable.badge_head_black);
      ((TextView)getActivity().findViewById(R.id.badge)).setTextColor(0xff000000);
      getActivity().findViewById(R.id.badge).setPadding(getActivity().findViewById(R.id.badge).getPaddingLeft(), Global.scale(-1), getActivity().findViewById(R.id.badge).getPaddingRight(), getActivity().findViewById(R.id.badge).getPaddingBottom());
    }
  }

  @Override
  public void onDetach() {
    getSherlockActivity().getSupportActionBar().removeAllTabs();
    getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
    if (getActivity().findViewById(R.id.badge)!=null){
      getActivity().findViewById(R.id.badge).setBackgroundResource(R.drawable.badge_head);
      ((TextView)getActivity().findViewById(R.id.badge)).setTextColor(0xff3f6797);
      getActivity().findViewById(R.id.badge).setPadding(getActivity().findViewById(R.id.badge).getPaddingLeft(), Global.scale(-1), getActivity().findViewById(R.id.badge).getPaddingRight(), getActivity().findViewById(R.id.badge).getPaddingBottom());
    }
    // The parent call comes last because the lookups above need getActivity, which still returns
    // the activity until onDetach finishes.
    super.onDetach();
  }
}
