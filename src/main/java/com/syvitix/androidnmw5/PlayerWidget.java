/*
 * Draws the player widgets from AudioPlayerService's shared instance. show reads the current track
 * and flags, asks AlbumArtRetriever for the cover, then build fills a RemoteViews and push hands
 * it to AppWidgetManager on the main thread. With no service or no track, it skips the cover
 * lookup and shows the not-playing state. PlayerBigWidget reuses show with its own class and
 * layout, and build adds repeat and shuffle for that layout only.
 */
package com.syvitix.androidnmw5;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.syvitix.androidnmw5.cache.AlbumArtRetriever;

/**
 * The home screen's small player: the track that AudioPlayerService plays, its cover, and
 * previous, play/pause and next, which send the service's actions 6, 3 and 5; a tap on the track
 * opens the player (4).
 */
public class PlayerWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager awm, int[] ids){
		update(context, awm);
	}

	public static void update(Context context, AppWidgetManager awm){
		show(context, awm, PlayerWidget.class, R.layout.player_widget, 1);
	}

	/** Fills the provider's widgets from the service, once the cover (of that size) is looked up. */
	static void show(final Context context, final AppWidgetManager awm, final Class<?> provider, final int layout, int coverSize){
		// The state is read once, before the cover lookup. The widget therefore shows it as it was
		// at this call, even if the cover arrives later.
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		final AudioFile file=s!=null ? s.getCurrentFile() : null;
		final boolean playing=s!=null && s.isPlaying();
		final boolean loop=s!=null && s.isLoop();
		final boolean random=s!=null && s.isRandom();
		if(file==null){
			// With no track, playing is passed as false so the play icon shows; loop and random
			// still come from the service when it exists.
			push(context, awm, provider, build(context, layout, null, false, loop, random, null));
			return;
		}
		AlbumArtRetriever.getCoverImage(file.aid, file.oid, coverSize, new AlbumArtRetriever.ImageLoadCallback(){
			@Override
			public void onImageLoaded(Bitmap bmp, int oid, int aid){
				push(context, awm, provider, build(context, layout, file, playing, loop, random, bmp));
			}
			@Override
			public void notAvailable(int oid, int aid){
				push(context, awm, provider, build(context, layout, file, playing, loop, random, null));
			}
		});
	}

	/**
	 * Posting to the main looper lets the cover callbacks call push from any thread. Every widget
	 * of the provider gets the same views.
	 */
	private static void push(final Context context, final AppWidgetManager awm, final Class<?> provider, final RemoteViews views){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				awm.updateAppWidget(awm.getAppWidgetIds(new ComponentName(context, provider)), views);
			}
		});
	}

	private static RemoteViews build(Context context, int layout, AudioFile file, boolean playing, boolean loop, boolean random, Bitmap cover){
		RemoteViews v=new RemoteViews(context.getPackageName(), layout);
		v.setTextViewText(R.id.widget_artist, file!=null ? file.artist : "");
		v.setTextViewText(R.id.widget_title, file!=null ? file.title : context.getString(R.string.widget_not_playing));
		// A lookup that fails, or hands back no bitmap, shows the placeholder cover.
		if(cover!=null)
			v.setImageViewBitmap(R.id.widget_cover, cover);
		else
			v.setImageViewResource(R.id.widget_cover, R.drawable.aplayer_cover_placeholder);
		v.setImageViewResource(R.id.widget_play, playing ? R.drawable.ic_aplayer_pause : R.drawable.ic_aplayer_play);
		v.setOnClickPendingIntent(R.id.widget_play, action(context, AudioPlayerService.ACTION_PLAY_PAUSE));
		v.setOnClickPendingIntent(R.id.widget_next, action(context, AudioPlayerService.ACTION_NEXT_TRACK));
		v.setOnClickPendingIntent(R.id.widget_prev, action(context, AudioPlayerService.ACTION_PREV_TRACK));
		v.setOnClickPendingIntent(R.id.widget_info, action(context, AudioPlayerService.ACTION_SHOW_PLAYER));
		// The check is on the layout id, so only the big layout gets repeat and shuffle icons and
		// clicks.
		if(layout==R.layout.player_widget_big){
			v.setImageViewResource(R.id.widget_repeat, loop ? R.drawable.ic_aplayer_repeat_active : R.drawable.ic_aplayer_repeat_normal);
			v.setImageViewResource(R.id.widget_shuffle, random ? R.drawable.ic_aplayer_shuffle_active : R.drawable.ic_aplayer_shuffle_normal);
			v.setOnClickPendingIntent(R.id.widget_repeat, action(context, AudioPlayerService.ACTION_TOGGLE_REPEAT));
			v.setOnClickPendingIntent(R.id.widget_shuffle, action(context, AudioPlayerService.ACTION_TOGGLE_SHUFFLE));
		}
		return v;
	}

	private static PendingIntent action(Context context, int action){
		Intent intent=new Intent(context, AudioPlayerService.class);
		intent.putExtra("action", action);
		// The action number doubles as the request code. Without it, PendingIntents whose intents
		// differ only in extras count as the same one, and FLAG_UPDATE_CURRENT would leave every
		// button sending the last action.
		return PendingIntent.getService(context, action, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	}
}
