/*
 * Runs queued media uploads on one background thread inside a started service; onStartCommand
 * turns incoming intents into UploadTask objects on a static queue. processTask drives each task
 * through four stages: fetch an upload URL, stream the file as a multipart POST, save the upload
 * through an API call, then post or announce the result. The task's state field records the last
 * stage reached, so a reprocessed task resumes there, and photos may first be downscaled and
 * rotated into a temporary JPEG. Progress, success and failure surface as notifications,
 * permission-guarded broadcasts and an optional per-task callback, and failed tasks of most types
 * wait in a second queue until a RETRY intent re-enqueues them. currentTask, needCancelCurrent and
 * currentRequest are shared between the upload thread and cancel(), which can abort the request in
 * flight.
 */
package com.syvitix.androidnmw5;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.androidnmw5.APIRequest.APIHandler;
import com.syvitix.androidnmw5.cache.UserWallCache;
import com.syvitix.androidnmw5.data.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The service is its own Runnable: startThread runs run() on a new thread that takes tasks one at
 * a time, so the stages of two tasks never overlap.
 */
public class UploaderService extends Service implements Runnable{
	
	/**
	 * Broadcasts about one upload are matched by the task id in the "id" extra; UPLOAD_PROGRESS
	 * carries "done" and "total" counted in 1024-byte chunks, and UPLOAD_DONE may also carry the
	 * resulting attachment.
	 */
	public static final String ACTION_UPLOAD_STARTED="com.syvitix.androidnmw5.UPLOAD_STARTED";
	public static final String ACTION_UPLOAD_PROGRESS="com.syvitix.androidnmw5.UPLOAD_PROGRESS";
	public static final String ACTION_UPLOAD_FAILED="com.syvitix.androidnmw5.UPLOAD_FAILED";
	public static final String ACTION_UPLOAD_DONE="com.syvitix.androidnmw5.UPLOAD_DONE";
	
	/**
	 * PHOTO_ADDED is sent after an album photo is saved, with the built Photo and its album id.
	 */
	public static final String ACTION_PHOTO_ADDED="com.syvitix.androidnmw5.PHOTO_ADDED";
	public static final String ACTION_PHOTO_REMOVED="com.syvitix.androidnmw5.PHOTO_REMOVED";
	
	/**
	 * The type selects the API calls in getUploadServer, saveAfterUpload and post, the multipart
	 * field name in doUpload, and whether a progress notification is drawn (not for message, wall
	 * or chat photos).
	 */
	public static final int TYPE_WALL_PHOTO=0;
	public static final int TYPE_ALBUM_PHOTO=1;
	public static final int TYPE_VIDEO=2;
	public static final int TYPE_AUDIO=3;
	public static final int TYPE_DOCUMENT=4;
	public static final int TYPE_MESSAGE_PHOTO=5;
	public static final int TYPE_PROFILE_PHOTO=6;
	public static final int TYPE_CHAT_PHOTO=7;
	
	/**
	 * Set before the upload thread starts so later intents enqueue instead of starting a second
	 * thread; onStartCommand also reads it to choose the toast text and to decide whether a
	 * NOTHING intent stops the service.
	 */
	private boolean running=false;
	/**
	 * Tasks finished in the current run of the thread, including failed ones; feeds the "n/m"
	 * counter and the plural album message, and is reset to 0 when run() ends.
	 */
	private int nDone=0;
	/**
	 * Raised when a task arrives while the thread runs, so the next updateProgress redraws the
	 * counter with the larger total.
	 */
	private boolean needUpdateNumber=false;
	/**
	 * Top-level task being processed; sub tasks of a multi-attach upload never replace it, so
	 * progress and callbacks during a sub upload go to the parent.
	 */
	private UploadTask currentTask=null;
	/**
	 * Set by cancel() for the current task; every failure branch in processTask reads it to skip
	 * uploadFailed for a cancelled task, then clears it.
	 */
	private boolean needCancelCurrent=false;
	
	/**
	 * Last instance that received an intent, read by the static hasTaskWithId; run() clears it
	 * once the queue is drained.
	 */
	public static UploaderService currentInstance;
	
	/**
	 * Static so queued tasks outlive a service instance; the loops in setCallbackForFile, cancel
	 * and hasTaskWithId lock the Vector itself while iterating.
	 */
	private static Vector<UploadTask> taskQueue=new Vector<UploadTask>();
	/**
	 * Failed tasks of types other than message and wall photo wait here until retryAll moves them
	 * back.
	 */
	private static Vector<UploadTask> failedTasks=new Vector<UploaderService.UploadTask>();
	
	/**
	 * Stages in order; processTask advances state only after a stage succeeds, which is what lets
	 * a reprocessed task skip stages it already passed.
	 */
	private static final int TASK_STATE_NEW=0;
	private static final int TASK_STATE_UPLOADING=1;
	private static final int TASK_STATE_SAVING=2;
	private static final int TASK_STATE_FINISHING=3;
	private static final int TASK_STATE_DONE=4;
	
	/**
	 * Fixed ids let later notify and cancel calls replace or remove the same progress, done and
	 * failure notifications.
	 */
	private static final int ID_NOTIFICATION_PROGRESS=323;
	private static final int ID_NOTIFICATION_DONE=324;
	private static final int ID_NOTIFICATION_FAIL=325;
	
	/**
	 * Built by showProgress; updateProgress mutates and re-posts them, so it may only run after
	 * showProgress, which the matching type checks around both calls keep true.
	 */
	private RemoteViews uploadView;
	private Notification notification;
	
	/**
	 * The POST in flight, kept so cancel() can abort it from another thread; doUpload clears it
	 * after reading a response or on an exception.
	 */
	private HttpPost currentRequest;
	
	/**
	 * Seed for getNewID: the class-load time in whole seconds.
	 */
	private static int lastID=(int)(System.currentTimeMillis()/1000L);

	/**
	 * Binding is not supported; callers reach the service through intents and its static members.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Older entry point, forwarded so both start styles share one dispatch.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, startId);
	}
	
	/**
	 * Dispatches on the action: RETRY re-queues failed tasks, NOTHING stops an idle service,
	 * CANCEL drops a task by id, ACTION_SEND is ignored, and any other action enqueues work
	 * described by the extras. START_NOT_STICKY means the system does not restart the service with
	 * a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Refreshed on every intent so hasTaskWithId sees this instance.
		currentInstance=this;
		if("RETRY".equals(intent.getAction())){
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_NOTIFICATION_FAIL);
			retryAll();
		}else if("NOTHING".equals(intent.getAction())){
			// The progress and done notifications send NOTHING when tapped; the service stops only
			// if running is false.
			if(!running)
				stopSelf();
		}else if("CANCEL".equals(intent.getAction())){
			cancel(intent.getIntExtra("id", -1));
		}else if(!Intent.ACTION_SEND.equals(intent.getAction())){
			// "new": a single task that keeps the caller's id, so its broadcasts and later cancel
			// calls can be matched to it.
			if(intent.hasExtra("new")){
				UploadTask task=new UploadTask();
				task.id=intent.getIntExtra("id", 0);
				task.file=intent.getStringExtra("file");
				task.type=intent.getIntExtra("type", 0);
				if(intent.hasExtra("req_params"))
					task.requestParams=(HashMap<String, String>) intent.getSerializableExtra("req_params");
				taskQueue.add(task);
			}else if(intent.hasExtra("multiattach")){
				UploadTask task=new UploadTask();
				String[] files=intent.getStringArrayExtra("files");
				int[] types=intent.getIntArrayExtra("types");
				task.requestParams=(HashMap<String, String>) intent.getSerializableExtra("req_params");
				task.sub=new Vector<UploadTask>();
				task.attachments=(HashMap<String, Attachment>) intent.getSerializableExtra("attachments");
				if(intent.hasExtra("info"))
					task.info=intent.getParcelableExtra("info");
				for(int i=0;i<files.length;i++){
					UploadTask st=new UploadTask();
					st.file=files[i];
					st.type=types[i];
					st.requestParams=task.requestParams;
					task.sub.add(st);
				}
				taskQueue.add(task);
			}else if(intent.hasExtra("files")){ // multiple files, one task each
				// Each parcelable's toString value becomes the file string; these tasks keep id 0,
				// so uploadFailed sends them no failure broadcast.
				ArrayList<Parcelable> files=intent.getParcelableArrayListExtra("files");
				for(Parcelable p : files){
					UploadTask task=new UploadTask();
					if(intent.hasExtra("info"))
						task.info=intent.getStringExtra("info");
					task.file=p.toString();
					task.type=intent.getIntExtra("type", 0);
					task.requestParams=(HashMap<String, String>) intent.getSerializableExtra("req_params");
					taskQueue.add(task);
				}
			}else{
				// Fallback: one file, id 0.
				UploadTask task=new UploadTask();
				if(intent.hasExtra("info"))
					task.info=intent.getStringExtra("info");
				task.file=intent.getStringExtra("file");
				task.type=intent.getIntExtra("type", 0);
				task.requestParams=(HashMap<String, String>) intent.getSerializableExtra("req_params");
				taskQueue.add(task);
			}
			// The check reads the intent's type extra with default 0, the wall photo type, so an
			// intent with no type still shows the toast.
			if(intent.getIntExtra("type", 0)!=TYPE_MESSAGE_PHOTO && intent.getIntExtra("type", 0)!=TYPE_CHAT_PHOTO) // not for message and chat photos
				Toast.makeText(this, running ? R.string.upload_enqueued : R.string.upload_started, Toast.LENGTH_SHORT).show();
			// Only a running thread needs the counter refresh; a new thread draws the counter
			// fresh in showProgress.
			if(running)
				needUpdateNumber=true;
			// No-op when a thread already runs; that thread picks the new task off the shared
			// queue.
			startThread();
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Attaches a callback to the task whose file string equals fileURI: the current task when it
	 * matches, otherwise the first queued match; with no match the callback is dropped.
	 */
	public void setCallbackForFile(String fileURI, UploadCallback callback){
		if(currentTask==null || currentTask.file==null || !currentTask.file.equals(fileURI)){
			synchronized(taskQueue){
				for(UploadTask t:taskQueue){
					if(t!=null && t.file!=null && t.file.equals(fileURI)){
						t.callback=callback;
						break;
					}
				}
			}
		}else{
			currentTask.callback=callback;
		}
	}
	
	/**
	 * running is set before the thread starts so a second intent arriving meanwhile does not start
	 * another thread.
	 */
	private void startThread(){
		if(!running){
			running=true;
			new Thread(this).start();
		}
	}
	
	/**
	 * Takes tasks from the head of the queue until it is empty; a task that throws is logged and
	 * skipped. After the last task the thread waits one second, so a task enqueued in that window
	 * is handled by this thread before the service stops itself.
	 */
	public void run(){
		Log.i("vk", "UploaderService started");
		running=true;
		while(taskQueue.size()>0){
			try{
				processTask(taskQueue.remove(0), false);
				nDone++;
				if(taskQueue.size()==0){
					try{
						Thread.sleep(1000);
					}catch(Exception x){}
				}
			}catch(Exception x){
				Log.e("vk", "Error uploading!", x);
			}
		}
		stopSelf();
		nDone=0;
		Log.i("vk", "UploaderService stopped");
		UploaderService.currentInstance=null;
	}
	
	/**
	 * The percentage is only logged, e.g. 3 of 12 chunks logs 25%; the bar itself gets progress
	 * and max unchanged.
	 */
	private void updateProgress(int progress, int max, boolean indeterminate){
		Log.d("vk", "UploaderService: progress = "+progress+"/"+max+" [ "+
		(int)((float)progress/(float)max*100F)+"% ]");
		uploadView.setProgressBar(R.id.notify_progress, max, progress, indeterminate);
		if(needUpdateNumber){
			// Shows the task number over all tasks seen in this run: with nDone 2 and 3 still
			// queued it reads "3/6".
			uploadView.setTextViewText(R.id.notify_num, (nDone+1)+"/"+(nDone+taskQueue.size()+1));
			needUpdateNumber=false;
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_PROGRESS, notification);
	}
	
	/**
	 * Runs one task through the four stages and returns whether all succeeded. A multi-attach
	 * parent first runs each sub task with isSub true, which stops after the save stage, then
	 * posts once for itself. On a failed stage uploadFailed receives currentTask, the top-level
	 * task, unless the task was cancelled.
	 */
	private boolean processTask(final UploadTask ut, boolean isSub){
		// Only top-level tasks become current and clear a pending cancel; sub tasks run under
		// their parent.
		if(!isSub){
			currentTask=ut;
			needCancelCurrent=false;
		}
		if(ut.sub!=null){ // multi-attach photo upload
			Log.i("vk", "UploaderService: multiattach upload");
			for (UploadTask u : ut.sub) {
				Log.i("vk", "UploaderService: uploading subTask = "+u.file);
				// Entries starting with "A" need no upload: the rest of the string is taken as the
				// media id, e.g. "Aphoto5_77" gives "photo5_77".
				if(u.file.startsWith("A")){
					u.mediaIdString=u.file.substring(1);
					continue;
				}
				// A failed sub task has already reported through uploadFailed(currentTask), i.e.
				// for the parent, so the parent only stops here.
				if(!processTask(u, true))
					return false;
			}
			// Every sub task now has a media id, and post collects them into one request.
			if(post(ut)){
				ut.state=TASK_STATE_DONE;
				showDone(ut);
				Log.i("vk", "UploaderService: multiattach upload OK!");
				return true;
			}else{
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
		}
		// Message, wall and chat photo uploads run without a progress notification; the same three
		// types are excluded wherever progress is drawn.
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_CHAT_PHOTO)
			showProgress(ut.type);
		Log.i("vk", "UploaderService: taskState = NEW");
		// Runs ahead of the state checks, so also on reprocessing; it may point ut.file at a
		// temporary JPEG.
		resizeImageIfNeeded(ut);
		// Each stage runs only when state says it is next and advances state on success; e.g. a
		// task that failed while saving still holds SAVING and repeats only the save and the post.
		if(ut.state==TASK_STATE_NEW){
			if(!getUploadServer(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_UPLOADING;
		}
		Log.i("vk", "UploaderService: taskState = UPLOADING");
		if(ut.state==TASK_STATE_UPLOADING){
			if(!doUpload(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_SAVING;
		}
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_CHAT_PHOTO)
			updateProgress(0, 1, true);
		// After the bytes are sent the callback gets progress -1 of 1, the same value writeTo
		// sends after its last chunk.
		if(currentTask.callback!=null)
			currentTask.callback.setProgress(-1, 1);
		Log.i("vk", "UploaderService: taskState = SAVING");
		if(ut.state==TASK_STATE_SAVING){
			if(!saveAfterUpload(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_FINISHING;
		}
		Log.i("vk", "UploaderService: taskState = FINISHING");
		// Sub tasks stop before this stage; their parent's post carries them.
		if(ut.state==TASK_STATE_FINISHING && !isSub){
			if(!post(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_DONE;
		}
		Log.i("vk", "UploaderService: taskState = DONE");
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_CHAT_PHOTO && !isSub)
			showDone(ut);
		if(ut.isTemp)
			new File(ut.file).delete();
		return true;
	}
	
	/**
	 * Maps a content URI to the file path in the media store's DATA column, for ExifInterface,
	 * which needs a path; nothing here catches an exception, so failures go to the caller.
	 */
	private static String getRealPathFromURI(Uri contentUri) {
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = VKApplication.context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path=cursor.getString(column_index);
        cursor.close();
        return path;
    }
	
	/**
	 * With the compressPhotos preference on (default true), a large image is downsized, turned
	 * upright and written as a JPEG at quality 89 to a temp file in a hidden directory on external
	 * storage, and the task is pointed at it. Any error, including a second out-of-memory, is
	 * swallowed and leaves the task on its original file.
	 */
	private void resizeImageIfNeeded(UploadTask ut){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if(prefs.getBoolean("compressPhotos", true)){
			try{
				BitmapFactory.Options opts=new BitmapFactory.Options();
				// First pass reads only the dimensions, without allocating pixels.
				opts.inJustDecodeBounds=true;
				AssetFileDescriptor f=getContentResolver().openAssetFileDescriptor(Uri.parse(ut.file), "r");
				FileInputStream is=f.createInputStream();
				BitmapFactory.decodeStream(is, null, opts);
				// The bounds pass consumed the stream; rewinding the channel lets the full decode
				// read from the start.
				is.getChannel().position(0);
				Log.i("vk", "in img size "+opts.outWidth+"x"+opts.outHeight);
				// Landscape images wider than 1280 or portrait and square ones taller than 1024
				// are processed; smaller ones keep their file. Example: 3000x2000 gives 3000/1280
				// = 2.34, rounded to 2, so the decode is 1500x1000; a 1300x1300 square gives 1.27,
				// rounded to 1, so it is only re-encoded and rotated at full size.
				if((opts.outWidth>opts.outHeight && opts.outWidth>1280) || (opts.outWidth<=opts.outHeight && opts.outHeight>1024)){
					float sample;
					if(opts.outWidth>opts.outHeight)
						sample=(float)Math.max(opts.outWidth, opts.outHeight)/1280F;
					else
						sample=(float)Math.max(opts.outWidth, opts.outHeight)/1024F;
					Log.d("vk", "sample size="+sample);
					sample=Math.round(sample);
					Log.d("vk", "new size="+opts.outWidth/sample+"x"+opts.outHeight/sample);
					opts.inJustDecodeBounds=false;
					opts.inSampleSize=(int)sample;
					Bitmap bmp;
					try{
						 bmp=BitmapFactory.decodeStream(is, null, opts);
					}catch(OutOfMemoryError x){
						ImageCache.clearTopLevel();
						bmp=BitmapFactory.decodeStream(is, null, opts);
					}
					File vkDir=new File(Environment.getExternalStorageDirectory(), ".vkontakte");
					if(!vkDir.exists())
						vkDir.mkdirs();
					File outfile=File.createTempFile("temp_upload", ".jpg", vkDir);
					int rotation=0;
					// For content URIs the media store's orientation column gives the rotation in
					// degrees; any failure leaves it 0.
					if(ut.file.startsWith("content:")){
						try{
							String[] projection={MediaStore.Images.ImageColumns.ORIENTATION};
							Cursor c=getContentResolver().query(Uri.parse(ut.file), projection, null, null, null);
							if(c.moveToFirst()){
								rotation=c.getInt(0);
							}
							Log.i("vk", "img rotation is "+rotation);
						}catch(Exception x){}
					}
					// Falls back to the EXIF tag when the store gave 0 or the file is not a
					// content URI; EXIF values other than the three plain rotations leave rotation
					// as it was.
					if(!ut.file.startsWith("content:") || rotation==0){
						ExifInterface exif=new ExifInterface(getRealPathFromURI(Uri.parse(ut.file)));
						int o=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
						Log.i("vk", "Exif orientation "+o);
						switch(o){
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotation=90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotation=180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotation=270;
							break;
						}
					}
					// Turns the image by building a new bitmap through a rotation matrix.
					if(rotation!=0){
						Matrix matrix=new Matrix();
						matrix.preRotate(rotation);
						try{
							bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
						}catch(OutOfMemoryError x){
							ImageCache.clearTopLevel();
							bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
						}
					}
					// A temp file of the task's own, so a failed task keeps its copy for a retry;
					// processTask deletes it after a successful upload.
					FileOutputStream out=new FileOutputStream(outfile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 89, out);
					bmp.recycle();
					out.close();
					// Bitmap.compress writes no EXIF, so on API 9 and later the GPS, make and
					// model tags are copied from the source; for content URIs the source path
					// comes from the media store.
					if(Integer.parseInt(Build.VERSION.SDK)>=9){
						String path=ut.file;
						if(path.startsWith("content:"))
							path=getRealPathFromURI(Uri.parse(ut.file));
						ExifInterface srcExif=new ExifInterface(path);
						ExifInterface dstExif=new ExifInterface(outfile.getAbsolutePath());
						dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
						dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
						dstExif.setAttribute(ExifInterface.TAG_MAKE, srcExif.getAttribute(ExifInterface.TAG_MAKE));
						dstExif.setAttribute(ExifInterface.TAG_MODEL, srcExif.getAttribute(ExifInterface.TAG_MODEL));
						dstExif.saveAttributes();
					}
					Log.d("vk", "file size = "+outfile.length());
					ut.file=outfile.getAbsolutePath();
					ut.isTemp=true;
				}
				is.close();
				f.close();
			}catch(Throwable x){
			}
		}
	}
	
	/**
	 * Asks the API for an upload URL according to type and stores it in ut.uploadServer; the
	 * result is execSync's return value. A type outside the eight constants matches no branch, so
	 * apiOK stays false and the task fails.
	 */
	private boolean getUploadServer(final UploadTask ut){
		boolean apiOK=false;
		
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("photos.getWallUploadServer");
			// owner_id is signed: a positive value is sent as uid, a negative one as gid without
			// its sign, e.g. "-42" sends gid 42.
			int uid=Integer.parseInt(ut.requestParams.get("owner_id"));
			if(uid>0)
				req.param("uid", uid);
			else
				req.param("gid", -uid);
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						// A reply without upload_url is swallowed here, leaving uploadServer unset
						// while apiOK keeps execSync's result.
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_PROFILE_PHOTO){
			APIRequest req=new APIRequest("photos.getProfileUploadServer");
			
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_CHAT_PHOTO){
			APIRequest req=new APIRequest("photos.getChatUploadServer");
			req.param("chat_id", ut.requestParams.get("chat_id"));
			
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			// gid is passed only when the caller supplied one; otherwise param receives null.
			apiOK=new APIRequest("photos.getUploadServer")
			.param("aid", ut.requestParams.get("aid"))
			.param("gid", ut.requestParams.containsKey("gid") ? ut.requestParams.get("gid") : null)
			.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_MESSAGE_PHOTO){
			apiOK=new APIRequest("photos.getMessagesUploadServer").handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					try{
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_AUDIO){
			apiOK=new APIRequest("audio.getUploadServer").handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					try{
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_VIDEO){
			// For video the save call itself returns the upload URL, with name and description
			// sent up front, which is why saveAfterUpload has nothing left to do for video.
			apiOK=new APIRequest("video.save")
			.param("name", ut.requestParams.get("name"))
			.param("description", ut.requestParams.get("description"))
			.handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					try{
						ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_DOCUMENT){
			apiOK=new APIRequest("docs.getUploadServer").handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					try{
					ut.uploadServer=response.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}
		
		return apiOK;
	}
	
	/**
	 * POSTs the file to ut.uploadServer as multipart data and keeps the reply as UTF-8 text in
	 * ut.uploadResponse for the save stage. Returns false on any exception, including an abort
	 * from cancel(), and also when the task was cancelled while the request ran.
	 */
	private boolean doUpload(UploadTask ut){
		try{
			HttpClient httpclient=new DefaultHttpClient();
			// Expect: 100-continue is turned off, so the body follows the headers without waiting
			// for a server go-ahead.
			HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
			HttpPost post=new HttpPost(ut.uploadServer);
			// Published before execute so cancel() can abort this very request.
			currentRequest=post;
			Log.d("vk", "FILE="+ut.file);
			// Field name by type: photo for wall, message and profile photos, file1 for album
			// photos, video_file for video, file for audio, documents and chat photos.
			if(ut.type==TYPE_WALL_PHOTO || ut.type==TYPE_MESSAGE_PHOTO || ut.type==TYPE_PROFILE_PHOTO){
				post.setEntity(new UploadEntity(ut.file, "photo"));
			}else if(ut.type==TYPE_ALBUM_PHOTO){
				post.setEntity(new UploadEntity(ut.file, "file1"));
			}else if(ut.type==TYPE_AUDIO){
				post.setEntity(new UploadEntity(ut.file, "file"));
			}else if(ut.type==TYPE_VIDEO){
				post.setEntity(new UploadEntity(ut.file, "video_file"));
			}else{
				post.setEntity(new UploadEntity(ut.file, "file"));
			}
			HttpResponse response=httpclient.execute(post);
			InputStream is=response.getEntity().getContent();
			// If cancelled while the request ran, the body is not read and false is returned;
			// processTask then skips uploadFailed.
			if(!needCancelCurrent){
				
				ByteArrayOutputStream buf=new ByteArrayOutputStream();
				
				byte[] rd=new byte[1024];
				int count;
				
				// Reads until read returns 0 or -1.
				while((count=is.read(rd))>0)
					buf.write(rd, 0, count);
				
				String s=new String(buf.toByteArray(), "UTF-8");
				Log.d("vk", s);
				ut.uploadResponse=s;
				currentRequest=null;
				return true;
			}
		}catch(Exception x){
			Log.w("vk", x);
			currentRequest=null;
		}
		return false;
	}
	
	/**
	 * Registers the uploaded file with the API according to type, forwarding fields of the upload
	 * reply, and stores what comes back in ut.resultObj, mediaIdString or ut.id. A malformed
	 * upload reply is swallowed, so the save request goes out without those fields and its own
	 * outcome decides the result.
	 */
	private boolean saveAfterUpload(final UploadTask ut){
		
		boolean apiOK=false;
		
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("photos.saveWallPhoto");
			req.param("photo_sizes", 1);
			req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
			// Every key of the upload reply is forwarded as a string parameter, so the save call
			// gets whatever fields the upload server returned.
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			int uid=Integer.parseInt(ut.requestParams.get("owner_id"));
			if(uid>0)
				req.param("uid", uid);
			else
				req.param("gid", -uid);
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						JSONObject j=response.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
						// The media id reads photo<owner>_<pid>, e.g. owner 5 and pid 77 give
						// "photo5_77"; it goes into the shared map under an underscore key, which
						// post() keeps out of the wall request.
						ut.requestParams.put("_attachment", ut.mediaIdString="photo"+j.getInt("owner_id")+"_"+j.getInt("pid"));
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_PROFILE_PHOTO){
			APIRequest req=new APIRequest("photos.saveProfilePhoto");
			req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						JSONObject j=response.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_CHAT_PHOTO){
			APIRequest req=new APIRequest("messages.setChatPhoto");
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				// The chat upload reply holds its file token under response, forwarded as file.
				req.param("file", obj.getString("response"));
			}catch(Exception x){}
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						JSONObject j=response.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_MESSAGE_PHOTO){
			APIRequest req=new APIRequest("photos.saveMessagesPhoto");
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			req.param("photo_sizes", 1);
			apiOK=req.handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					try{
						JSONObject j=response.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
						// The media id is stored both in mediaIdString and under the attachment
						// key of the request map.
						ut.requestParams.put("attachment", ut.mediaIdString="photo"+j.getInt("owner_id")+"_"+j.getInt("pid"));
					}catch(Exception x){}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			APIRequest req=new APIRequest("photos.save");
			req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			// Group album saves carry the group id; photo_sizes is set to 1, and the handler reads
			// a sizes array from the reply.
			if(ut.requestParams.containsKey("gid"))
				req.param("gid", ut.requestParams.get("gid"));
			req.param("photo_sizes", 1);
			apiOK=req.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject response) {
					try{
						JSONObject p=response.getJSONArray("response").getJSONObject(0);
						// Builds a Photo from the first returned item with its date shifted by
						// Global.timeDiff, announces it with PHOTO_ADDED, and replaces ut.id with
						// the new photo id, which post() uses for the caption edit.
						Photo ph=new Photo();
						ph.id=p.getInt("pid");
						ph.albumID=p.getInt("aid");
						ph.ownerID=p.getInt("owner_id");
						ph.descr=p.has("text") ? p.getString("text") : "";
						ph.sizes=new ArrayList<Photo.Image>();
						JSONArray sizes=p.getJSONArray("sizes");
						for(int j=0;j<sizes.length();j++){
							JSONObject sz=sizes.getJSONObject(j);
							Photo.Image s=new Photo.Image();
							s.url=sz.getString("src");
							s.width=sz.getInt("width");
							s.height=sz.getInt("height");
							s.type=sz.getString("type").charAt(0);
							ph.sizes.add(s);
						}
						ph.date=p.getInt("created")+Global.timeDiff;
						Intent intent=new Intent(ACTION_PHOTO_ADDED);
						intent.putExtra("photo", ph);
						intent.putExtra("aid", ph.albumID);
						sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
						ut.id=ph.id;
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			}).execSync();
			
		}else if(ut.type==TYPE_AUDIO){
			APIRequest req=new APIRequest("audio.save");
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				// Audio saves need server, audio and hash from the upload reply; the first missing
				// one skips the rest.
				req.param("server", obj.getString("server"));
				req.param("audio", obj.getString("audio"));
				req.param("hash", obj.getString("hash"));
			}catch(Exception x){}
			apiOK=req.handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					// nothing to do
				}
			}).execSync();
		}else if(ut.type==TYPE_VIDEO){
			apiOK=true; // video.save was already called when getting the upload server
		}else if(ut.type==TYPE_DOCUMENT){
			APIRequest req=new APIRequest("docs.save");
			try{
				JSONObject obj=(JSONObject)new JSONTokener(ut.uploadResponse).nextValue();
				req.param("file", obj.getString("file"));
			}catch(Exception x){}
			apiOK=req.handler(new APIHandler() {
				@Override
				public void success(JSONObject response) {
					// nothing to do
				}
			}).execSync();
		}
		
		return apiOK;
	}
	
	/**
	 * Final stage: publishes or announces the saved upload according to type and returns whether
	 * it succeeded. Wall photos get a wall post unless _nopost is set, album photos a caption,
	 * message and chat photos a done notice to listeners, and profile photos a refresh of the
	 * stored user photo URL.
	 */
	private boolean post(final UploadTask ut){
		boolean apiOK=false;
		
		if(ut.type==TYPE_WALL_PHOTO){
			// With _nopost the wall request is skipped, but the done broadcast below is still
			// sent.
			if(!ut.requestParams.containsKey("_nopost")){
				APIRequest req=new APIRequest(ut.requestParams.containsKey("_edit") ? "wall.edit" : "wall.post");
				req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
				// Keys starting with an underscore are local flags and values and are never sent.
				for(String key : ut.requestParams.keySet()){
					if(!key.startsWith("_"))
						req.param(key, ut.requestParams.get(key));
				}
				// A single wall photo has no sub tasks: its own media id is the attachment.
				String atts="";
				// Each id is prefixed with a comma and the first comma dropped afterwards; sub ids
				// are cut at the first '|'. Example: "photo5_77" and "photo5_78|x" become
				// attachments "photo5_77,photo5_78".
				if(ut.sub==null)
					atts=","+ut.mediaIdString;
				else
					for(UploadTask t:ut.sub)
						atts+=","+t.mediaIdString.split("\\|")[0];
				if(atts.length()>0)
					req.param("attachments", atts.substring(1));
			
				if(!req.handler(new APIHandler() {
				
					@Override
					public void success(JSONObject response) {
						try{
							// Editing inserts the new photos into the entry passed in info,
							// starting at the index of its last existing photo, so with [photo,
							// photo, link] they go in at indexes 1, 2 and on; other attachments
							// are looked up in ut.attachments and appended. The edited entry is
							// broadcast as POST_REPLACED.
							if(ut.requestParams.containsKey("_edit")){
								NewsEntry e=(NewsEntry)ut.info;
								int photoInsertPos=0;
								for(int i=0;i<e.attachments.size();i++){
									if(e.attachments.get(i) instanceof PhotoAttachment)
										photoInsertPos=i;
								}
								for(UploadTask t:ut.sub){
									if(t.resultObj!=null && t.resultObj.has("sizes")){
										JSONArray sizes=t.resultObj.optJSONArray("sizes");
										ArrayList<PhotoAttachment.Image> photos=new ArrayList<PhotoAttachment.Image>();
										for(int i=0;i<sizes.length();i++){
											JSONObject so=sizes.getJSONObject(i);
											photos.add(new PhotoAttachment.Image(so.optString("type", "?").charAt(0), so.getString("src"), so.getInt("width"), so.getInt("height")));
										}
										
										PhotoAttachment pa=new PhotoAttachment(photos.toArray(new PhotoAttachment.Image[0]), t.resultObj.getInt("owner_id"), t.resultObj.optInt("pid", -1), t.resultObj.optInt("aid", -7), t.resultObj.optString("text"), t.resultObj.optInt("user_id"), t.resultObj.optInt("created"), "");
										
										e.attachments.add(photoInsertPos++, pa);
									}else{
										Attachment att=ut.attachments.get(t.file);
										if(att!=null)
											e.attachments.add(att);
									}
								}
								e.text=ut.requestParams.get("message");
								e.displayablePreviewText=Global.replaceMentions(e.text);
								Intent intent=new Intent("com.syvitix.androidnmw5.POST_REPLACED");
								intent.putExtra("entry", e);
								sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
							}else{
								// A new post's entry is built locally from the request map and the
								// returned post_id, taking author name and photo from the
								// underscore group fields when from_group is set and from
								// preferences otherwise.
								SharedPreferences prefs=getSharedPreferences((String) null, 0);
								NewsEntry e=new NewsEntry();
								e.postID=response.optJSONObject("response").optInt("post_id");
								e.text=Global.replaceMentions(ut.requestParams.get("message"));
								e.displayablePreviewText=e.text;
								e.time_l=(int)(System.currentTimeMillis()/1000L)+Global.timeDiff;
								e.userID=ut.requestParams.containsKey("from_group") ? Integer.parseInt(ut.requestParams.get("owner_id")) : Global.uid;
								e.ownerID=Integer.parseInt(ut.requestParams.get("owner_id"));
								e.userName=ut.requestParams.containsKey("from_group") ? ut.requestParams.get("_group_title") : prefs.getString("username", "DELETED");
								e.userPhotoURL=ut.requestParams.containsKey("from_group") ? ut.requestParams.get("_group_photo") : prefs.getString("userphoto", "http://vkontakte.ru/images/question_b.gif");
								e.flags=66;
								e.time=Global.langDate(getResources(), e.time_l);
								// A single photo's attachment comes from its own resultObj; in a
								// multi-attach post each sub task with sizes becomes a photo
								// attachment and the others are looked up in ut.attachments by
								// their file string.
								if(ut.sub==null){
									JSONArray sizes=ut.resultObj.optJSONArray("sizes");
									ArrayList<PhotoAttachment.Image> photos=new ArrayList<PhotoAttachment.Image>();
									for(int i=0;i<sizes.length();i++){
										JSONObject o=sizes.getJSONObject(i);
										photos.add(new PhotoAttachment.Image(o.optString("type", "?").charAt(0), o.getString("src"), o.getInt("width"), o.getInt("height")));
									}
									
									PhotoAttachment pa=new PhotoAttachment(photos.toArray(new PhotoAttachment.Image[0]), ut.resultObj.getInt("owner_id"), ut.resultObj.optInt("pid", -1), ut.resultObj.optInt("aid", -7), ut.resultObj.optString("text"), ut.resultObj.optInt("user_id"), ut.resultObj.optInt("created"), "");
									
									e.attachments.add(pa);
								}else{
									for(UploadTask t:ut.sub){
										if(t.resultObj!=null && t.resultObj.has("sizes")){
											JSONArray sizes=t.resultObj.optJSONArray("sizes");
											ArrayList<PhotoAttachment.Image> photos=new ArrayList<PhotoAttachment.Image>();
											for(int i=0;i<sizes.length();i++){
												JSONObject o=sizes.getJSONObject(i);
												photos.add(new PhotoAttachment.Image(o.optString("type", "?").charAt(0), o.getString("src"), o.getInt("width"), o.getInt("height")));
											}
											
											PhotoAttachment pa=new PhotoAttachment(photos.toArray(new PhotoAttachment.Image[0]), t.resultObj.getInt("owner_id"), t.resultObj.optInt("pid", -1), t.resultObj.optInt("aid", -7), t.resultObj.optString("text"), t.resultObj.optInt("user_id"), t.resultObj.optInt("created"), "");
											
											e.attachments.add(pa);
										}else{
											Attachment att=ut.attachments.get(t.file);
											if(att!=null)
												e.attachments.add(att);
										}
									}
								}
								// Added when lat is present; long is then parsed as well.
								if(ut.requestParams.containsKey("lat")){
									GeoAttachment gp=new GeoAttachment();
									gp.lat=Double.parseDouble(ut.requestParams.get("lat"));
									gp.lon=Double.parseDouble(ut.requestParams.get("long"));
									e.attachments.add(gp);
								}
								if(ut.requestParams.containsKey("signed")){
									e.attachments.add(new LinkAttachment("http://vkontakte.ru/id"+Global.uid, "- "+prefs.getString("username", "DELETED")));
								}
								// Kept in info so showDone can open this entry from the done
								// notification.
								ut.info=e;
								Intent intent=new Intent("com.syvitix.androidnmw5.NEW_POST_ADDED");
								intent.putExtra("entry", e);
								// Sent without a receiver permission; the entry is also cached
								// when the post is on the current user's own wall.
								sendBroadcast(intent);
								if(e.ownerID==Global.uid)
									UserWallCache.add(e, UploaderService.this);
							}
						}catch(Exception x){
							Log.w("vk", x);
						}
					}
				}).execSync())
					return false;
			}
			// Listeners waiting on ut.id get the photo as an attachment; any failure while
			// building it, such as a null resultObj, is swallowed and the stage still succeeds.
			if(ut.type==TYPE_WALL_PHOTO){
				try{
					JSONObject o=new JSONObject();
					o.put("type", "photo");
					o.put("photo", ut.resultObj);
					PhotoAttachment att=(PhotoAttachment) Attachment.parse(o, -1);
					Intent intent=new Intent(ACTION_UPLOAD_DONE);
					intent.putExtra("id", ut.id);
					intent.putExtra("attachment", (Parcelable) att);
					sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				}catch(Exception x){}
			}
			apiOK=true;
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			// A caption is set only for non-empty text, with uid or gid as owner and the pid that
			// saveAfterUpload wrote into ut.id.
			if(ut.requestParams.containsKey("text") && ut.requestParams.get("text").length()!=0){
				if(!ut.requestParams.containsKey("gid"))
					apiOK=new APIRequest("photos.edit")
					.param("uid", Global.uid)
					.param("pid",ut.id)
					.param("caption", ut.requestParams.get("text"))
					.execSync();
				else
					apiOK=new APIRequest("photos.edit")
					.param("gid", ut.requestParams.get("gid"))
					.param("pid",ut.id)
					.param("caption", ut.requestParams.get("text"))
					.execSync();
			}else{
				apiOK=true;
			}
		}else if(ut.type==TYPE_MESSAGE_PHOTO){
			// The callback gets an id of the form photo<uid>_<pid>, built from the current user's
			// id.
			if(ut.callback!=null){
				try{
					JSONObject o=new JSONObject();
					o.put("type", "photo");
					o.put("photo", ut.resultObj);
					ut.callback.uploadDone("photo"+Global.uid+"_"+ut.resultObj.optString("pid"), Attachment.parse(o, -1));
				}catch(Exception x){}
			}
			try{
				JSONObject o=new JSONObject();
				o.put("type", "photo");
				o.put("photo", ut.resultObj);
				PhotoAttachment att=(PhotoAttachment) Attachment.parse(o, -1);
				Intent intent=new Intent(ACTION_UPLOAD_DONE);
				intent.putExtra("id", ut.id);
				intent.putExtra("attachment", (Parcelable) att);
				sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				Messages.uploadDone(ut.id, att);
			}catch(Exception x){}
			apiOK=true;
		}else if(ut.type==TYPE_AUDIO){
			apiOK=true;
		}else if(ut.type==TYPE_VIDEO){
			apiOK=true;
		}else if(ut.type==TYPE_DOCUMENT){
			apiOK=true;
		}else if(ut.type==TYPE_CHAT_PHOTO){
			Intent intent=new Intent(ACTION_UPLOAD_DONE);
			intent.putExtra("id", ut.id);
			sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
			apiOK=true;
		}else if(ut.type==TYPE_PROFILE_PHOTO){
			// Re-reads the user's profile to learn the new photo URL, choosing the larger field
			// when display density exceeds 1, saves it as userphoto and broadcasts
			// USER_PHOTO_CHANGED.
			apiOK=new APIRequest("getProfiles")
				.param("uids", Global.uid)
				.param("fields", Global.displayDensity>1.0F ? "photo_medium_rec" : "photo_rec")
				.handler(new APIHandler() {
					@Override
					public void success(JSONObject r) {
						try{
							String photo=r.getJSONArray("response").getJSONObject(0).getString(Global.displayDensity>1.0F ? "photo_medium_rec" : "photo_rec");
							getSharedPreferences((String) null, 0).edit().putString("userphoto", photo).commit();
							Intent intent=new Intent("com.syvitix.androidnmw5.USER_PHOTO_CHANGED");
							intent.putExtra("photo", photo);
							sendBroadcast(intent);
							Log.e("vk", "SENT BROADCAST!!!");
						}catch(Exception x){Log.w("vk", x);}
					}
				}).execSync();
		}
		
		return apiOK;
	}
	
	/**
	 * Flags and aborts the current task when its id matches, and removes the first queued task
	 * with that id; tasks already in failedTasks are untouched.
	 */
	public void cancel(int id) {
		if(currentTask!=null && currentTask.id==id){
			needCancelCurrent=true;
			if(currentRequest!=null)
				currentRequest.abort();
		}
		synchronized(taskQueue){
			for(UploadTask ut:taskQueue){
				if(ut.id==id){
					// Breaking right after remove keeps the for-each iterator from running on the
					// modified Vector.
					taskQueue.remove(ut);
					break;
				}
			}
		}
	}
	
	/**
	 * Reports a task that failed at some stage. A callback returning true reprocesses the task at
	 * once on the same thread, from its recorded stage. Otherwise Messages is told about message
	 * photos, a failure broadcast goes out when the id is non-zero, and tasks other than message
	 * and wall photos are parked in failedTasks behind a failure notification.
	 */
	private void uploadFailed(final UploadTask ut){
		Log.e("vk", "UploaderService: FAILED");
		if(ut.callback!=null && ut.callback.uploadFailed()){ // caller wants to retry uploading
			processTask(ut, false);
			return;
		}
		if(ut.type==TYPE_MESSAGE_PHOTO){
			Messages.uploadFailed(ut.id);
		}
		if(ut.id!=0)
			sendBroadcast(new Intent(ACTION_UPLOAD_FAILED).putExtra("id", ut.id));
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO){
			failedTasks.add(ut);
			String ns = Context.NOTIFICATION_SERVICE;
			final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancel(ID_NOTIFICATION_PROGRESS);
			int icon = android.R.drawable.stat_notify_error;
			CharSequence tickerText = getResources().getString(R.string.uploading_photo_err);
			long when = System.currentTimeMillis();
	
			Notification statusNotification = new Notification(icon, tickerText, when);
	
			Context context = getApplicationContext();
			CharSequence contentTitle = getResources().getString(R.string.app_name);
			CharSequence contentText = getResources().getString(R.string.uploading_photo_err_notify);
			
			// Tapping the notification restarts this service with action RETRY, which cancels the
			// notification and calls retryAll.
			Intent notificationIntent=new Intent(this, getClass());
			notificationIntent.setAction("RETRY");
			PendingIntent contentIntent=PendingIntent.getService(this, 0, notificationIntent, 0);
	
			statusNotification.setLatestEventInfo(context, contentTitle, contentText,
			        contentIntent);
			
			
			mNotificationManager.notify(ID_NOTIFICATION_FAIL, statusNotification);
		}
	}
	
	/**
	 * True when the id belongs to the current task or any queued one; tasks in failedTasks do not
	 * count.
	 */
	public static boolean hasTaskWithId(int id){
		if(currentInstance==null || currentInstance.currentTask==null || currentInstance.currentTask.id!=id){
			synchronized(taskQueue){
				for(UploadTask t:taskQueue){
					if(t.id==id)
						return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Title text for the progress notification; types without a case use the document string.
	 */
	private int getStringResForProgress(int type){
		switch(type){
		case TYPE_WALL_PHOTO:
		case TYPE_ALBUM_PHOTO:
		case TYPE_PROFILE_PHOTO:
			return R.string.uploading_photo;
		case TYPE_AUDIO:
			return R.string.uploading_audio;
		case TYPE_VIDEO:
			return R.string.uploading_video;
		default:
			return R.string.uploading_document;
		}
	}
	
	/**
	 * Posts a fresh ongoing, non-clearable notification with a custom progress layout whose tap
	 * sends NOTHING. The counter is computed directly, e.g. 0 done and 2 queued shows "1/3".
	 */
	private void showProgress(int type){
		notification = new Notification(android.R.drawable.stat_sys_upload, null, System.currentTimeMillis());
		notification.flags|=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		uploadView = new RemoteViews(getPackageName(), R.layout.notify_with_progress);
		uploadView.setTextViewText(R.id.notify_title, Html.fromHtml("<b>"+getResources().getString(R.string.app_name)+"</b> - "+getResources().getString(getStringResForProgress(type))));
		uploadView.setTextViewText(R.id.notify_num, (nDone+1)+"/"+(nDone+taskQueue.size()+1));
		
		Intent intent=new Intent(this, getClass());
		intent.setAction("NOTHING");
		
		notification.setLatestEventInfo(getApplicationContext(), null, null, PendingIntent.getService(this, 0, intent, 0));
		notification.contentView=uploadView;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_PROGRESS, notification);
	}
	
	/**
	 * Replaces the progress notification with an auto-cancelling done notification. Album photos
	 * get the plural text once more than one task finished before this one in the run, e.g. the
	 * third photo sees nDone 2; types without a case keep the wall texts.
	 */
	private void showDone(UploadTask ut){
		int rIdOkLong=R.string.wall_ok_long, rIdOkShort=R.string.wall_ok;
		switch(ut.type){
		case TYPE_ALBUM_PHOTO:
			if(nDone>1){
				rIdOkLong=R.string.photos_upload_ok_long;
				rIdOkShort=R.string.photos_upload_ok;
			}else{
				rIdOkLong=R.string.photo_upload_ok_long;
				rIdOkShort=R.string.photo_upload_ok;
			}
			break;
		case TYPE_AUDIO:
			rIdOkLong=R.string.audio_upload_ok_long;
			rIdOkShort=R.string.audio_upload_ok;
			break;
		case TYPE_VIDEO:
			rIdOkLong=R.string.video_upload_ok_long;
			rIdOkShort=R.string.video_upload_ok;
			break;
		case TYPE_DOCUMENT:
			rIdOkLong=R.string.doc_upload_ok_long;
			rIdOkShort=R.string.doc_upload_ok;
			break;
		case TYPE_PROFILE_PHOTO:
			rIdOkLong=R.string.photo_upload_ok_long;
			rIdOkShort=R.string.photo_upload_ok;
			break;
		}
		PendingIntent contentIntent;
		switch(ut.type){
		// Wall posts open the entry post() stored in ut.info; other types only send NOTHING to the
		// service.
		case TYPE_WALL_PHOTO:
			Bundle args=new Bundle();
			args.putParcelable("entry", (Parcelable) ut.info);
			Intent notificationIntent=new Intent(this, FragmentWrapperActivity.class);
			notificationIntent.putExtra("args", args);
			notificationIntent.putExtra("class", "PostViewFragment");
			contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		default:
			notificationIntent=new Intent(this, getClass());
			notificationIntent.setAction("NOTHING");
			contentIntent=PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		}
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ID_NOTIFICATION_PROGRESS);
		int icon=R.drawable.ic_stat_notify_ok;
		Notification statusNotification = new Notification(icon, getResources().getString(rIdOkShort), System.currentTimeMillis());
		Context context = getApplicationContext();
		statusNotification.setLatestEventInfo(context, getResources().getString(R.string.app_name), getResources().getString(rIdOkLong), contentIntent);
		statusNotification.flags|=Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(ID_NOTIFICATION_DONE, statusNotification);
	}
	
	/**
	 * Moves every failed task back onto the live queue and makes sure a thread drains it.
	 */
	private void retryAll(){
		taskQueue.addAll(failedTasks);
		failedTasks.clear();
		startThread();
	}
	
	private String getFileName(Uri uri){
		if(uri.getScheme().equals("content")){
			String ctype=getContentResolver().getType(uri);
			if(ctype.startsWith("image/"))
				return "image.jpg";
			if(ctype.startsWith("audio/"))
				return "audio.mp3";
			if(ctype.startsWith("video/"))
				return "video.mp4";
		}
		return uri.getLastPathSegment();
	}
	
	/**
	 * uploadDone is called only for message photos.
	 */
	public static interface UploadCallback{
		/**
		 * id has the form photo<uid>_<pid>.
		 */
		void uploadDone(String id, Attachment result);
		boolean uploadFailed(); // return true to retry
		/**
		 * Progress counts 1024-byte chunks; -1 of 1 follows once the bytes are sent.
		 */
		void setProgress(int progress, int max);
	}
	
	public static int getNewID(){
		return lastID++;
	}

	/**
	 * Mutable record of one upload, filled by onStartCommand and then by each stage; the sub tasks
	 * of a multi-attach upload use the same class, with sub set on the parent only.
	 */
	public static class UploadTask{
		/**
		 * id stays 0 unless the caller set it; album photo saves replace it with the new photo id.
		 */
		int type, id;
		/**
		 * file is a URI or path string, swapped for a temp path after resizing; uploadServer,
		 * uploadResponse and mediaIdString are filled by the stages in turn.
		 */
		String file, uploadServer, uploadResponse, mediaIdString;
		/**
		 * Marks file as the temp copy made by resizeImageIfNeeded.
		 */
		boolean isTemp;
		HashMap<String,String> requestParams;
		UploadCallback callback;
		int state=TASK_STATE_NEW;
		/**
		 * A string for single uploads, a parcelable for multi-attach ones, and for new wall posts
		 * replaced by the built entry.
		 */
		Object info;
		JSONObject resultObj;
		Vector<UploadTask> sub;
		/**
		 * Ready-made attachments of a multi-attach post, keyed by the file string of their sub
		 * task.
		 */
		HashMap<String,Attachment> attachments;
	}
	
	/**
	 * Multipart request body that streams one file between a boundary header and footer, reporting
	 * progress as it goes; it is not repeatable, so the HTTP client cannot resend it.
	 */
	public class UploadEntity implements HttpEntity{
		int offset=0;
		/**
		 * Default header naming a JPEG in field photo; the constructor replaces it from the
		 * template and keeps this one if that fails.
		 */
		byte[] header="\r\n--VK-FILE-UPLOAD-BOUNDARY\r\n".concat("Content-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\n")
		.concat("Content-Type: image/jpeg\r\n\r\n").getBytes();
		final String fileHeaderTemplate="\r\n--VK-FILE-UPLOAD-BOUNDARY\r\n".concat("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n")
		.concat("Content-Type: %s\r\n\r\n");
		/**
		 * Closing boundary, 31 bytes; getContentLength counts it so the declared length matches
		 * what writeTo sends.
		 */
		byte[] footer="\r\n--VK-FILE-UPLOAD-BOUNDARY--\r\n".getBytes();
		String file, field;
		
		public void consumeContent() throws IOException {}

		/**
		 * The body is produced only through writeTo; no stream is offered.
		 */
		public InputStream getContent() throws IOException,
				IllegalStateException {
			return null;
		}

		public Header getContentEncoding() {
			return null;
		}

		/**
		 * Length is header + file + footer, e.g. a 5000-byte file with a 120-byte header gives
		 * 5000 + 120 + 31 = 5151; returns 0 when the file cannot be opened.
		 */
		public long getContentLength() {
			long length=0;
			try{
				AssetFileDescriptor f=getContentResolver().openAssetFileDescriptor(Uri.parse(file), "r");
				length=header.length+footer.length+f.getLength();
				f.close();
			}catch(Exception x){}
			return length;
		}

		public Header getContentType() {
			// This boundary must match the one in header and footer.
			return new BasicHeader("Content-Type", "multipart/form-data; boundary=\"VK-FILE-UPLOAD-BOUNDARY\"");
		}

		public boolean isChunked() {
			return false;
		}

		public boolean isRepeatable() {
			return false;
		}

		public boolean isStreaming() {
			return false;
		}

		/**
		 * Writes header, file in 1024-byte chunks, then footer. Progress counts chunks out of
		 * ceil(length/1024), e.g. 5000 bytes gives 5; the notification is redrawn at most every
		 * 800 ms, the callback gets every chunk, and broadcasts go out on chunks 0, 10, 20 and
		 * after the last. Progress always refers to currentTask, so a sub task's bytes are
		 * reported under its parent, and exceptions are logged rather than rethrown.
		 */
		public void writeTo(OutputStream os) throws IOException {
			AssetFileDescriptor f=null;
			FileInputStream is=null;
			try{
				f=getContentResolver().openAssetFileDescriptor(Uri.parse(file), "r");
				int read, total=(int)Math.ceil(f.getLength()/1024.0), loaded=0;
				long last=0;
				byte[] buffer=new byte[1024];
				os.write(header);
				is=f.createInputStream();
				// The loop ends when available() reports 0 or read returns -1.
				while(is.available()>0){
					read=is.read(buffer);
					if(read==-1)
						break;
					os.write(buffer, 0, read);
					if(System.currentTimeMillis()-last>=800){
						if(currentTask.type!=TYPE_MESSAGE_PHOTO && currentTask.type!=TYPE_WALL_PHOTO && currentTask.type!=TYPE_CHAT_PHOTO)
							updateProgress(loaded, total, false);
						last=System.currentTimeMillis();
					}
					if(currentTask.callback!=null)
						currentTask.callback.setProgress(loaded, total);
					if(loaded%10==0){
						Intent intent=new Intent(ACTION_UPLOAD_PROGRESS);
						intent.putExtra("done", loaded);
						intent.putExtra("total", total);
						intent.putExtra("id", currentTask.id);
						sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
					}
					offset+=1024;
					loaded++;
				}
				if(currentTask.type!=TYPE_MESSAGE_PHOTO && currentTask.type!=TYPE_WALL_PHOTO && currentTask.type!=TYPE_CHAT_PHOTO)
					updateProgress(10, 10, true);
				if(currentTask.callback!=null)
					currentTask.callback.setProgress(-1, 1);
				Intent intent=new Intent(ACTION_UPLOAD_PROGRESS);
				intent.putExtra("done", loaded);
				intent.putExtra("total", total);
				intent.putExtra("id", currentTask.id);
				sendBroadcast(intent, "com.syvitix.androidnmw5.permission.ACCESS_DATA");
				os.write(footer);
			}catch(Exception x){
				Log.w("vk", x);
			}finally{
				try{
					is.close();
				}catch(Exception x){}
				f.close();
				
			}
		}
		
		public UploadEntity(String filePath, String fieldName){
			try{
				file=filePath;
				field=fieldName;
				if(file.startsWith("/"))
					file="file://"+file;
				header=String.format(fileHeaderTemplate, field, getFileName(Uri.parse(file)), getContentResolver().getType(Uri.parse(file))).getBytes("UTF-8");
			}catch(Exception x){}
		}
		
	}

}
