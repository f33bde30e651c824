/*
 * Stores user API calls that failed and sends them again with a growing delay. putApiRequest adds
 * a call and schedules a run. schedule keeps at most one pending run on a single daemon thread.
 * sendAll sends the due calls synchronously, updates their tries and due times, saves, and
 * schedules the next run for the earliest call still waiting. The queue is restored lazily from
 * preferences on first use; its own lock guards the list, and the Cache class lock guards the
 * scheduling fields.
 */
package com.syvitix.androidnmw5.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.VKApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The queue of API calls that failed and are to be sent again: a call the user made (accepting
 * or declining a friend request) that must not be lost when the network or the server fails.
 * The queue is kept in the preferences file "api_queue", so it outlives the process. Each call
 * is tried again after retryDelay, then after twice that, and so on, up to MAX_TRIES sends in
 * all; a call the server accepts leaves the queue.
 */
public class Cache{
	/** Sends per call, the failed first one included. */
	public static final int MAX_TRIES=6;
	/** The wait before the first retry, in milliseconds; it doubles after each failed retry. */
	public static long retryDelay=30000;

	/**
	 * Guarded by its own monitor. restore must run before any read, so stored calls are neither
	 * missed nor overwritten by save.
	 */
	private static final ArrayList<Pending> queue=new ArrayList<Pending>();
	/**
	 * Set even when reading fails, so a stored queue that cannot be read is tried once and then
	 * replaced by the next save.
	 */
	private static boolean restored;
	/**
	 * Created on the first schedule.
	 */
	private static ScheduledExecutorService worker;
	private static ScheduledFuture<?> nextRun;
	/**
	 * When nextRun fires; used to keep an earlier run instead of replacing it.
	 */
	private static long nextRunAt;

	private static class Pending{
		String method;
		HashMap<String, String> args=new HashMap<String, String>();
		/** Sends so far. */
		int tries;
		/** When the next send is due, in System.currentTimeMillis terms; 0 for at once. */
		long due;
	}

	/**
	 * Queues the call of method with these parameters, which has just failed once, and
	 * schedules its retry.
	 */
	public static void putApiRequest(String method, HashMap<String, String> args){
		Pending p=new Pending();
		p.method=method;
		if(args!=null)
			p.args.putAll(args);
		p.tries=1;
		// Example: with retryDelay 30000, the first retry comes 30 s from now.
		p.due=System.currentTimeMillis()+retryDelay;
		synchronized(queue){
			restore();
			queue.add(p);
			save();
		}
		// Called outside the queue lock; schedule takes the class lock.
		schedule(retryDelay);
	}

	/** Sends the queued calls now, on a worker thread; those that fail again wait for a retry. */
	public static void sendPendingApiRequests(){
		synchronized(queue){
			restore();
			if(queue.isEmpty())
				return;
			// Zeroing due makes sendAll treat every call as due. Tries are not reset, so this send
			// counts toward MAX_TRIES.
			for(Pending p:queue)
				p.due=0;
		}
		schedule(0);
	}

	/** The queued calls, as "method {args}", oldest first. */
	public static ArrayList<String> getPendingApiRequests(){
		ArrayList<String> r=new ArrayList<String>();
		synchronized(queue){
			restore();
			for(Pending p:queue)
				r.add(p.method+" "+p.args);
		}
		return r;
	}

	/**
	 * Makes the worker run sendAll after delay ms, unless a run is already set for that time or
	 * earlier: only one run waits at a time, and each run sets the next.
	 */
	private static void schedule(long delay){
		synchronized(Cache.class){
			long at=System.currentTimeMillis()+delay;
			// Example: a run due in 10 s is kept when a 30 s run is asked for, while a request for
			// 0 cancels it and runs now.
			if(nextRun!=null && nextRunAt<=at)
				return;
			if(nextRun!=null)
				nextRun.cancel(false);
			if(worker==null){
				worker=Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){
					@Override
					public Thread newThread(Runnable r){
						Thread t=new Thread(r, "api-retry");
						t.setDaemon(true);
						return t;
					}
				});
			}
			nextRunAt=at;
			nextRun=worker.schedule(new Runnable(){
				@Override
				public void run(){
					synchronized(Cache.class){
						// Cleared first, so the schedule call at the end of sendAll sets a new run
						// instead of seeing this one.
						nextRun=null;
					}
					sendAll();
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Sends each queued call that is due, once; runs on the worker, so the calls go out one at a
	 * time. Then schedules the next run for the earliest call still waiting.
	 */
	private static void sendAll(){
		ArrayList<Pending> todo=new ArrayList<Pending>();
		synchronized(queue){
			restore();
			long now=System.currentTimeMillis();
			for(Pending p:queue){
				if(p.due<=now)
					todo.add(p);
			}
		}
		// Sent outside the queue lock; execSync blocks, so new calls can be queued while it waits.
		for(Pending p:todo){
			APIRequest req=new APIRequest(p.method);
			for(Map.Entry<String, String> e:p.args.entrySet())
				req.param(e.getKey(), e.getValue());
			boolean ok=req.execSync();
			synchronized(queue){
				p.tries++;
				if(ok || p.tries>=MAX_TRIES){
					if(!ok)
						Log.w("vk", "giving up "+p.method+" "+p.args+" after "+p.tries+" tries");
					queue.remove(p);
				}else{
					// After the first failure, tries 2 to 5 wait 60, 120, 240 and 480 s. The sixth
					// send is the last, so retries come at 30, 60, 120, 240 and 480 s. The shift
					// is capped at 20.
					p.due=System.currentTimeMillis()+(retryDelay<<Math.min(20, p.tries-1));
				}
				save();
			}
		}
		// -1 means nothing is waiting, so no run is scheduled.
		long next=-1;
		synchronized(queue){
			for(Pending p:queue)
				next=next<0 ? p.due : Math.min(next, p.due);
		}
		if(next>=0)
			schedule(Math.max(0, next-System.currentTimeMillis()));
	}

	private static SharedPreferences prefs(){
		return VKApplication.context.getSharedPreferences("api_queue", Context.MODE_PRIVATE);
	}

	/** Reads the stored queue once per process; the caller holds the queue's lock. */
	private static void restore(){
		if(restored)
			return;
		restored=true;
		try{
			JSONArray a=new JSONArray(prefs().getString("queue", "[]"));
			for(int i=0;i<a.length();i++){
				JSONObject o=a.getJSONObject(i);
				Pending p=new Pending();
				p.method=o.getString("method");
				// due is not stored, so restored calls have due 0 and are sent on the next run.
				p.tries=o.optInt("tries", 1);
				JSONObject args=o.getJSONObject("args");
				for(Iterator<String> k=args.keys();k.hasNext();){
					String key=k.next();
					p.args.put(key, args.getString(key));
				}
				queue.add(p);
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	/** Writes the queue; the caller holds the queue's lock. */
	private static void save(){
		try{
			JSONArray a=new JSONArray();
			for(Pending p:queue){
				JSONObject o=new JSONObject();
				o.put("method", p.method);
				o.put("tries", p.tries);
				o.put("args", new JSONObject(p.args));
				a.put(o);
			}
			// commit writes synchronously, so the queue is stored before the lock is released.
			prefs().edit().putString("queue", a.toString()).commit();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
}
