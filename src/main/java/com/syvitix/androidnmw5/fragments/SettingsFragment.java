/*
 * Builds the settings screen from R.xml.preferences and attaches a handler to each item: logout,
 * sync options, news ban list, push toggles, advanced settings, about, restart and do-not-disturb.
 * Do-not-disturb lives in the default preferences as "dnd_end", an end time in milliseconds. The
 * screen shows either the one-hour and eight-hour items or the cancel item, depending on whether
 * that time is still ahead. The handlers swap these items by removing them from and adding them to
 * the "cat_notify" category. The sync summary is set from Auth on creation and again when
 * WelcomeActivity returns a chosen option.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.c2dm.C2DMessaging;
import com.syvitix.androidnmw5.Auth;
import com.syvitix.androidnmw5.C2DM;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.LongPollService;
import com.syvitix.androidnmw5.MainActivity;
import com.syvitix.androidnmw5.NewsfeedBanlistActivity;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.SettingsAdvancedActivity;
import com.syvitix.androidnmw5.VKAlertDialog;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.WelcomeActivity;

public class SettingsFragment extends PreferenceFragment
{
	/**
	 * Request code for WelcomeActivity's sync screen, matched in onActivityResult to refresh the
	 * sync label.
	 */
	public static final int REQUEST_SYNC_SETTINGS=203;
	private SharedPreferences prefs;
	/**
	 * Kept in fields because once removed from the category, findPreference can no longer return
	 * them, and the handlers must add them back.
	 */
	private Preference dnd1Pref, dnd8Pref, cancelDndPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs=PreferenceManager.getDefaultSharedPreferences(VKApplication.context);
		addPreferencesFromResource(R.xml.preferences);
		Preference pref=findPreference("logOut");
		// The summary shows the stored "username", or is empty when none is stored.
		pref.setSummary(VKApplication.context.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("username", ""));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				confirmLogout();
				return true;
			}
		});
		pref=findPreference("sync");
		// Sets the summary from the current sync option; updateSyncLabel looks up "sync" itself.
		updateSyncLabel(Auth.getCurrentSyncOption(getActivity()));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent=new Intent(getActivity(), WelcomeActivity.class);
				intent.setAction("syncsettings");
				startActivityForResult(intent, REQUEST_SYNC_SETTINGS);
				return true;
			}
		});
		pref=findPreference("newsBanned");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent=new Intent(getActivity(), NewsfeedBanlistActivity.class);
				startActivity(intent);
				return true;
			}
		});
		pref=findPreference("enableC2DM");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Returning true lets the preference store the new checked value as well as
				// switching push on or off.
				boolean val=(Boolean)newValue;
				updatePushState(val);
				return true;
			}
		});
		pref=findPreference("stopc2dm");
		// These keys may not be in the loaded XML, so each lookup is null-checked before use.
		if(pref!=null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The stored registration id, kept by C2DM, is removed before unregistering.
					VKApplication.context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().remove("reg").commit();
					C2DMessaging.unregister(VKApplication.context);
					return true;
				}
			});
		pref=findPreference("startc2dm");
		if(pref!=null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The long-poll service is stopped before C2DM starts.
					getActivity().stopService(new Intent(getActivity(), LongPollService.class));
					C2DM.start();
					return true;
				}
			});
		pref=findPreference("advanced");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent=new Intent(getActivity(), SettingsAdvancedActivity.class);
				startActivity(intent);
				return true;
			}
		});
		pref=findPreference("about");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MainActivity.showAbout(getActivity());
				return true;
			}
		});
		pref=findPreference("restart");
		if(pref!=null)
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Ends the process at once, so the return below is never reached.
				System.exit(0);
				return true;
			}
		});
		pref=findPreference("friendsOrderNew");
		if(pref!=null){
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					((DialogPreference)preference).getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					// Returning false leaves the click unconsumed, so the preference's default
					// click handling still runs.
					return false;
				}
			});
		}
		pref=findPreference("dnd_cancel");
		cancelDndPref=pref;
		pref=findPreference("dnd_hour");
		dnd1Pref=pref;
		// This listener uses dnd8Pref, which is assigned further down, but clicks arrive only
		// after onCreate has finished, so it is set by then.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// 3600000 ms is one hour; for example, a click at time T stores T+3600000 as the
				// end.
				long t=System.currentTimeMillis()+3600000;
				prefs.edit().putLong("dnd_end", t).commit();
				PreferenceCategory cat=(PreferenceCategory)findPreference("cat_notify");
				// The check keeps the cancel item from being added twice when it is already shown.
				if(cat.findPreference("dnd_cancel")==null)
					cat.addPreference(cancelDndPref);
				// The end time is passed to Global.langDateShort in seconds, hence t/1000 cast to
				// int.
				cancelDndPref.setSummary(getResources().getString(R.string.sett_dnd_desc, Global.langDateShort((int)(t/1000))));
				cat.removePreference(dnd1Pref);
				cat.removePreference(dnd8Pref);
				return true;
			}
		});
		pref=findPreference("dnd_8hours");
		dnd8Pref=pref;
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// 28800000 ms is eight hours, 8 × 3600000.
				long t=System.currentTimeMillis()+28800000;
				prefs.edit().putLong("dnd_end", t).commit();
				PreferenceCategory cat=(PreferenceCategory)findPreference("cat_notify");
				if(cat.findPreference("dnd_cancel")==null)
					cat.addPreference(cancelDndPref);
				cancelDndPref.setSummary(getResources().getString(R.string.sett_dnd_desc, Global.langDateShort((int)(t/1000))));
				cat.removePreference(dnd1Pref);
				cat.removePreference(dnd8Pref);
				return true;
			}
		});
		cancelDndPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Writing 0 puts the end in the past, so the check in onCreate shows the start
				// items again next time.
				prefs.edit().putLong("dnd_end", 0l).commit();
				PreferenceCategory cat=(PreferenceCategory)findPreference("cat_notify");
				cat.removePreference(cancelDndPref);
				cat.addPreference(dnd1Pref);
				cat.addPreference(dnd8Pref);
				return true;
			}
		});
		// For example, with dnd_end set one hour ahead, the cancel item is shown with its end time
		// and both start items are removed; with 0 or a past time, only the cancel item is
		// removed.
		long t=prefs.getLong("dnd_end", 0);
		if(t>System.currentTimeMillis()){
			cancelDndPref.setSummary(getResources().getString(R.string.sett_dnd_desc, Global.langDateShort((int)(t/1000))));
			((PreferenceCategory)findPreference("cat_notify")).removePreference(dnd1Pref);
			((PreferenceCategory)findPreference("cat_notify")).removePreference(dnd8Pref);
		}else{
			((PreferenceCategory)findPreference("cat_notify")).removePreference(cancelDndPref);
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		((SherlockFragmentActivity)act).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((SherlockFragmentActivity)act).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		act.setTitle(R.string.menu_settings);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view=super.onCreateView(inflater, container, savedInstanceState);
		// 0xffffffff is opaque white in ARGB, giving the list an opaque background.
		view.setBackgroundColor(0xffffffff);
		return view;
	}

	private void confirmLogout(){
		new VKAlertDialog.Builder(getActivity())
				.setMessage(R.string.log_out_warning)
				.setTitle(R.string.log_out)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout runs off the UI thread. Dismissing the dialog and restarting go
						// back to the UI thread.
						// Kept here, as getActivity() is null once the fragment is detached.
						final Activity act=getActivity();
						final ProgressDialog dlg=new ProgressDialog(act);
						dlg.setMessage(getResources().getString(R.string.loading));
						dlg.show();
						// Set after show so the back key cannot dismiss the dialog while logout
						// runs.
						dlg.setCancelable(false);
						new Thread(new Runnable(){
							@Override
							public void run(){
								LongPollService.logOut(true);
								act.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										dlg.dismiss();
										((MainActivity)act).restartAfterLogout();
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	private void updateSyncLabel(int sync){
		Log.i("vk", "Update sync label "+sync);
		Preference pref=findPreference("sync");
		// Values 0, 1 and 2 select a summary; -1 also disables the item; any other value leaves it
		// unchanged.
		switch(sync){
			case 0:
				pref.setSummary(R.string.sync_all);
				break;
			case 1:
				pref.setSummary(R.string.sync_existing);
				break;
			case 2:
				pref.setSummary(R.string.sync_off);
				break;
			case -1:
				pref.setEnabled(false);
				pref.setSummary(R.string.sync_not_supported);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_SYNC_SETTINGS && resultCode==Activity.RESULT_OK){
			// A missing "option" reads as 0 and shows the sync-all label.
			updateSyncLabel(data.getIntExtra("option", 0));
		}
	}

	private void updatePushState(boolean val){
		if(val)
			C2DM.start();
		else
			C2DM.stop();
	}
}
