/*
 * Holds the signed-in user's friend list in memory, shared by all threads under the list's own
 * lock, and loads it with FriendsGet on first read or when asked. Each load ends with a
 * FRIEND_LIST_CHANGED broadcast, so readers call getFriends, take what is there now and read again
 * when the broadcast arrives. getUsersBlocking and getUsers turn user ids into profiles, taking
 * friends from memory and asking users.get for the rest.
 */
package com.syvitix.androidnmw5.data;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.api.FriendsGet;
import com.syvitix.androidnmw5.cache.Cache;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friends{
	/**
	 * The signed-in user's friends as last loaded, kept in memory for the whole process. Code
	 * that loads the friend list refills it; every access holds its lock, because readers run on
	 * request worker threads.
	 */
	static final ArrayList<UserProfile> friends=new ArrayList<UserProfile>();

	/**
	 * Whether a load has come back since the process started, whether one is running, and
	 * whether getFriends has started the first one (it does so only once, so that a failing
	 * load is not retried by every screen that reads the list on FRIEND_LIST_CHANGED).
	 */
	private static boolean loaded, loading, requested;

	/**
	 * Appends the known friends to out. It adds nothing while the list has not been loaded; the
	 * first call starts that load, whose end is a FRIEND_LIST_CHANGED broadcast.
	 */
	public static void getFriends(ArrayList<UserProfile> out){
		// Copied under the lock, so the caller never sees a refill half done.
		synchronized(friends){
			out.addAll(friends);
			if(requested)
				return;
			// Set before leaving the lock, so of several threads reading at once only one goes on
			// to reload.
			requested=true;
		}
		reload(false);
	}

	/** Whether a load of the friend list has come back since the process started. */
	public static boolean isLoaded(){
		synchronized(friends){
			return loaded;
		}
	}

	/**
	 * Loads the signed-in user's friend list in the background (execute.getMyFriends: the
	 * friends in the server's order, most important first) and then sends FRIEND_LIST_CHANGED,
	 * also when the load failed, so that the screens waiting for it stop waiting. Without force
	 * it does nothing once a load has come back; a load already running is not started twice.
	 * Calls that failed earlier and wait in Cache's queue are sent first, as they change the
	 * list.
	 */
	public static void reload(boolean force){
		synchronized(friends){
			// The flags are checked and loading is set under one lock, so two callers can't both
			// start a load.
			if(loading || (loaded && !force))
				return;
			loading=true;
		}
		Cache.sendPendingApiRequests();
		new FriendsGet(Global.uid, false).setCallback(new FriendsGet.Callback(){
			@Override
			public void success(ArrayList<UserProfile> profiles){
				synchronized(friends){
					// A null result keeps the old list but still counts as loaded.
					if(profiles!=null){
						friends.clear();
						friends.addAll(profiles);
					}
					loading=false;
					loaded=true;
				}
				sendChanged();
			}
			@Override
			public void fail(int ecode, String emsg){
				synchronized(friends){
					// loaded stays as it was, so after a failed first load a reload without force
					// can run again; getFriends won't start it, since requested stays set.
					loading=false;
				}
				sendChanged();
			}
		}).exec();
	}

	/**
	 * Puts a new friend (an accepted request) at the end of the list, unless the uid is there
	 * already, and sends FRIEND_LIST_CHANGED.
	 */
	public static void add(UserProfile user){
		synchronized(friends){
			for(UserProfile p:friends){
				// Linear scan by uid; a duplicate returns before any broadcast is sent.
				if(p.uid==user.uid)
					return;
			}
			friends.add(user);
		}
		sendChanged();
	}

	/**
	 * Appends to outCommon those of theirs (another user's friends) who are the signed-in
	 * user's friends too, in the order of theirs.
	 */
	public static void intersect(ArrayList<UserProfile> theirs, ArrayList<UserProfile> outCommon){
		// Friend uids are copied into a set under the lock, so the loop over theirs runs without
		// holding it and each lookup takes constant time.
		java.util.HashSet<Integer> mine=new java.util.HashSet<Integer>();
		synchronized(friends){
			for(UserProfile p:friends)
				mine.add(p.uid);
		}
		for(UserProfile p:theirs){
			if(mine.contains(p.uid))
				outCommon.add(p);
		}
	}

	private static void sendChanged(){
		VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidnmw5.FRIEND_LIST_CHANGED"), "com.syvitix.androidnmw5.permission.ACCESS_DATA");
	}

	/**
	 * Returns the profiles of these users, in the order of uids. Friends come from the list in
	 * memory; the others are fetched with one users.get call that runs on the calling thread, so
	 * this must not be called on the UI thread. Users the server does not return, or all of them
	 * when the call fails, are left out.
	 */
	public static ArrayList<UserProfile> getUsersBlocking(ArrayList<Integer> uids){
		final HashMap<Integer, UserProfile> found=new HashMap<Integer, UserProfile>();
		synchronized(friends){
			for(UserProfile p:friends){
				if(uids.contains(p.uid))
					found.put(p.uid, p);
			}
		}
		// Collects ",id" for each uid not among the friends; substring(1) below drops the leading
		// comma, e.g. missing 5 and 7 give "5,7".
		String missing="";
		for(int uid:uids){
			if(!found.containsKey(uid))
				missing+=","+uid;
		}
		if(missing.length()>0){
			// The photo field requested here must be the one read back, so both use the same
			// density test.
			new APIRequest("users.get")
				.param("uids", missing.substring(1))
				.param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online")
				.handler(new APIRequest.APIHandler(){
					@Override
					public void success(JSONObject r){
						try{
							JSONArray a=r.getJSONArray("response");
							for(int i=0;i<a.length();i++){
								JSONObject jp=a.getJSONObject(i);
								UserProfile p=new UserProfile();
								p.firstName=jp.getString("first_name");
								p.lastName=jp.getString("last_name");
								p.fullName=p.firstName+" "+p.lastName;
								p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
								p.uid=jp.getInt("uid");
								p.online=Global.getUserOnlineStatus(jp);
								found.put(p.uid, p);
							}
						}catch(Exception x){
							Log.w("vk", x);
						}
					}
				}).execSync();
		}
		ArrayList<UserProfile> result=new ArrayList<UserProfile>();
		// Walking uids again gives the caller's order, and a uid listed twice appears twice.
		for(int uid:uids){
			if(found.containsKey(uid))
				result.add(found.get(uid));
		}
		return result;
	}

	public interface GetUsersCallback{
		public void onUsersLoaded(ArrayList<UserProfile> users);
	}

	/**
	 * getUsersBlocking on a thread of its own; the callback gets the profiles on the UI thread.
	 */
	public static void getUsers(final ArrayList<Integer> uids, final GetUsersCallback callback){
		// A new thread for each call; the main-looper Handler brings the result back to the UI
		// thread.
		new Thread(new Runnable(){
			@Override
			public void run(){
				final ArrayList<UserProfile> users=getUsersBlocking(uids);
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run(){
						callback.onUsersLoaded(users);
					}
				});
			}
		}).start();
	}
}
