/*
 * Keeps the user's communities in memory under the list's lock and loads them with GroupsGet the
 * first time any reader asks. Readers filter the shared list by isAdmin or type, get nothing until
 * a load arrives, and read again on GROUP_LIST_CHANGED; reload with force refreshes the list.
 */
package com.syvitix.androidnmw5.data;

import android.content.Intent;

import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.Group;
import com.syvitix.androidnmw5.api.GroupsGet;

import java.util.ArrayList;

/**
 * The user's communities, as groups.get last gave them: groups, public pages and events. They
 * are loaded in the background on first use; each load ends with a GROUP_LIST_CHANGED
 * broadcast.
 */
public class Groups {
	public static final String ACTION_CHANGED="com.syvitix.androidnmw5.GROUP_LIST_CHANGED";

	private static final ArrayList<Group> groups=new ArrayList<Group>();
	/**
	 * Whether a load has come back, whether one is running, and whether a reader has started the
	 * first one (only once, so that a failing load is not retried by every reader).
	 */
	private static boolean loading, loaded, requested;

	/** Adds the communities the user runs to out: none until the first load has come. */
	public static void getAdminedGroups(ArrayList<Group> out){
		synchronized(groups){
			for(Group g:groups){
				if(g.isAdmin)
					out.add(g);
			}
		}
		loadOnce();
	}

	/** Adds the user's groups and public pages (not the events) to out, in the server's order. */
	public static void getGroups(ArrayList<Group> out){
		synchronized(groups){
			for(Group g:groups){
				// Type 1 is what this class treats as an event: getEvents takes exactly those and
				// getGroups all the others.
				if(g.type!=1)
					out.add(g);
			}
		}
		loadOnce();
	}

	/** Adds the user's events to out. */
	public static void getEvents(ArrayList<Group> out){
		synchronized(groups){
			for(Group g:groups){
				if(g.type==1)
					out.add(g);
			}
		}
		loadOnce();
	}

	/** Whether the user runs the community gid (positive), as far as the last load knows. */
	public static boolean isGroupAdmin(int gid){
		synchronized(groups){
			for(Group g:groups){
				if(g.id==gid)
					return g.isAdmin;
			}
		}
		// Reached only when gid is not in the list, which includes the time before the first load
		// has come back.
		loadOnce();
		return false;
	}

	/** Whether a load has come back since the process started. */
	public static boolean isLoaded(){
		synchronized(groups){
			return loaded;
		}
	}

	private static void loadOnce(){
		synchronized(groups){
			if(requested)
				return;
			// Set under the lock, so only the first of several concurrent readers calls reload.
			requested=true;
		}
		reload(false);
	}

	/**
	 * Loads the list again with groups.get, then sends GROUP_LIST_CHANGED, also when the load
	 * failed (the list is then kept), so that a pull-to-refresh ends. Without force it does
	 * nothing once a load has come back; a load already running is not started twice.
	 */
	public static void reload(boolean force){
		synchronized(groups){
			// The check and setting loading happen under one lock, so two callers can't both start
			// a load.
			if(loading || (loaded && !force))
				return;
			loading=true;
		}
		new GroupsGet(Global.uid).setCallback(new GroupsGet.Callback(){
			@Override
			public void success(ArrayList<Group> result){
				synchronized(groups){
					// A null result keeps the old list yet marks it loaded.
					if(result!=null){
						groups.clear();
						groups.addAll(result);
					}
					loading=false;
					loaded=true;
				}
				sendChanged();
			}
			@Override
			public void fail(int ecode, String emsg){
				synchronized(groups){
					// loaded stays as it was, so a failed first load can be tried again by reload
					// without force.
					loading=false;
				}
				sendChanged();
			}
		}).exec();
	}

	private static void sendChanged(){
		VKApplication.context.sendBroadcast(new Intent(ACTION_CHANGED), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
	}
}
