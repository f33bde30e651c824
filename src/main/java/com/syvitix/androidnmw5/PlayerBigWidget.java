/*
 * Refreshes every instance of the large player with the big layout and cover size 0 whenever the
 * system asks; the work is shared with PlayerWidget.show.
 */
package com.syvitix.androidnmw5;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home screen's large player: PlayerWidget's track and buttons with a large cover, and
 * repeat and shuffle, which send the service's actions 9 and 10 and show their state.
 */
public class PlayerBigWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager awm, int[] ids){
		// The ids passed in are ignored; show updates all of this provider's widgets at once.
		update(context, awm);
	}

	public static void update(Context context, AppWidgetManager awm){
		PlayerWidget.show(context, awm, PlayerBigWidget.class, R.layout.player_widget_big, 0);
	}
}
