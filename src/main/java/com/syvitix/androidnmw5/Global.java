package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * App-wide state and formatters.
 */
public class Global {
	/** The signed-in user. */
	public static int uid;
	/** Server time minus local time, in seconds. */
	public static int timeDiff;
	public static float displayDensity = 1;
	public static boolean isTablet;
	/** The activity in front, set in its onResume. */
	public static Context currentContext;

	static void init(Context ctx) {
		Resources res = ctx.getResources();
		displayDensity = res.getDisplayMetrics().density;
		isTablet = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Auth.restoreSession(ctx);
	}

	public static int scale(float dp) {
		return Math.round(dp * displayDensity);
	}

	/** 0 offline, 1 online, 2 online from a phone. */
	public static int getUserOnlineStatus(JSONObject user) {
		if (user.optInt("online") != 1) {
			return 0;
		}
		return user.optInt("online_mobile") == 1 ? 2 : 1;
	}

	public static String langDate(Resources res, int time) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, res.getConfiguration().locale).format(new Date(time * 1000L));
	}

	public static String langFileSize(int bytes, Resources res) {
		String[] units = res.getStringArray(R.array.file_size_units);
		float size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
	}
}
