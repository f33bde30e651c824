/*
 * Keeps process-wide statics (signed-in user, clock offset, display density, tablet flag, front
 * activity, failed posts) and stateless helpers that turn API values into display text. init must
 * run before scale returns real pixel sizes, because the density stays 1 until then; init also
 * restores the session. The relative-date helpers share one private core that takes "now" as a
 * parameter, so the two public variants differ only in whether timeDiff is added. Several helpers
 * pass straight through to NewsEntry or the platform.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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
		// Screen size classes are ordered, so >= LARGE covers large and every bigger class.
		isTablet = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Auth.restoreSession(ctx);
	}

	public static int scale(float dp) {
		// For example, at density 1.5, scale(130) is round(195.0) = 195 px; before init it returns
		// round(dp).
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
		// time is in Unix seconds. The long multiply keeps the milliseconds from overflowing an
		// int.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, res.getConfiguration().locale).format(new Date(time * 1000L));
	}

	public static String langFileSize(int bytes, Resources res) {
		String[] units = res.getStringArray(R.array.file_size_units);
		float size = bytes;
		int unit = 0;
		// Divides by 1024 until the size is under 1024 or the last unit is reached. For example,
		// 1,572,864 bytes becomes 1536 and then 1.5, giving "1.5 " plus units[2]. Index 0 is
		// printed with no decimals.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
	}

	/**
	 * One of the array's forms for n: item 0 for one, item 1 for any other number; %d in the form
	 * becomes n.
	 */
	public static String langPlural(int arrayRes, int n, Resources res) {
		String[] forms = res.getStringArray(arrayRes);
		// The min clamps the index to the last form, so a one-item array serves every n.
		String form = forms[Math.min(n == 1 ? 0 : 1, forms.length - 1)];
		return String.format(form, n);
	}

	/**
	 * A time as the models keep it (the server's date shifted by timeDiff), relative to now: "just
	 * now", minutes or hours ago, today, yesterday, else the date.
	 */
	public static String langDateRelative(int time, Resources res) {
		// now is shifted by timeDiff like the stored times, so the difference compares both times
		// on one clock.
		return langDateRelative(time, (int) (System.currentTimeMillis() / 1000) + timeDiff, res);
	}

	/** The same for a time taken from this device's clock. */
	public static String langDateRelativeNoDiff(int time, Resources res) {
		return langDateRelative(time, (int) (System.currentTimeMillis() / 1000), res);
	}

	private static String langDateRelative(int time, int now, Resources res) {
		// A future time gives a negative diff, which skips the three relative branches and falls
		// through to the calendar comparison.
		int diff = now - time;
		if (diff >= 0 && diff < 60) {
			return res.getString(R.string.date_just_now);
		}
		if (diff >= 0 && diff < 3600) {
			// For example, a diff of 150 s gives 150/60 = 2 minutes, and 3599 s gives 59.
			return langPlural(R.array.date_mins_ago, diff / 60, res);
		}
		// Only diffs under 4 hours use "hours ago"; for example, 3*3600+1 gives 3. From 4 hours
		// on, the day forms are used.
		if (diff >= 0 && diff < 4 * 3600) {
			return langPlural(R.array.date_hours_ago, diff / 3600, res);
		}
		Locale locale = res.getConfiguration().locale;
		Date date = new Date(time * 1000L);
		String hm = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now * 1000L);
		// Days are compared as year*1000 + day of year, which is unique because the day of year is
		// at most 366. Calendar.add moves yesterday across a year boundary, for example from
		// January 1 to the last day of the previous year.
		int today = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
		int year = c.get(Calendar.YEAR);
		c.add(Calendar.DAY_OF_YEAR, -1);
		int yesterday = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
		c.setTime(date);
		int day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
		if (day == today) {
			return res.getString(R.string.date_today_at, hm);
		}
		if (day == yesterday) {
			return res.getString(R.string.date_yesterday_at, hm);
		}
		// By this point c holds the date itself, so the year is left out only when the date falls
		// in the same year as now.
		String d = new SimpleDateFormat(c.get(Calendar.YEAR) == year ? "d MMM" : "d MMM yyyy", locale).format(date);
		return res.getString(R.string.date_at, d, hm);
	}

	/** The time of day for today, else the day and month (with the year when not this year). */
	public static String langDateShort(int time) {
		Calendar now = Calendar.getInstance(), c = Calendar.getInstance();
		// This uses the device clock and default locale, with no timeDiff applied.
		c.setTimeInMillis(time * 1000L);
		Date date = c.getTime();
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		}
		return new SimpleDateFormat(c.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "d MMM" : "d MMM yyyy").format(date);
	}

	/** Fades the view in or out over ms and leaves it VISIBLE or GONE. */
	public static void showViewAnimated(View v, boolean show, int ms) {
		// Nothing happens when the view is already in the wanted state. INVISIBLE counts as
		// hidden, so showing such a view switches it to VISIBLE.
		if ((v.getVisibility() == View.VISIBLE) == show) {
			return;
		}
		// Stops a fade that is still running, so the old and new animations do not overlap.
		v.clearAnimation();
		AlphaAnimation anim = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
		anim.setDuration(ms);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
		v.startAnimation(anim);
	}

	/** Drops the bitmaps that the images under v show, e.g. a list's rows while it is paused. */
	public static void removeImages(View v) {
		// Only BitmapDrawable images are cleared; other drawable kinds are kept. The walk recurses
		// through nested ViewGroups.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			((ImageView) v).setImageDrawable(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				removeImages(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** A w by h map image around the point, from the API server. */
	public static String getStaticMapURL(double lat, double lon, int w, int h) {
		// Locale.US keeps dots in the coordinates, which are printed with six decimals each.
		return APIRequest.getServerURL() + "staticmap?" + String.format(Locale.US, "lat=%.6f&lon=%.6f&w=%d&h=%d", lat, lon, w, h);
	}

	/** Undoes the API's HTML escaping: <br> becomes a line break, entities their characters. */
	public static String replaceHTML(String s) {
		return NewsEntry.unescape(s);
	}

	/** The platform draws emoji itself, so the text is shown as it is. */
	public static CharSequence replaceEmoji(CharSequence s) {
		return s;
	}

	/** The light sans-serif face of the platform, for the player's texts. */
	public static Typeface getRobotoLight() {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getRobotoLightItalic() {
		return Typeface.create("sans-serif-light", Typeface.ITALIC);
	}

	/**
	 * "[id1|Name]" and "[club5|Name]" become "Name", as plain text to keep in a model or put in an
	 * edit box; null stays null.
	 */
	public static String replaceMentions(String s) {
		return s == null ? null : NewsEntry.replaceMentions(s);
	}

	/** The same for text that a view shows: null gives an empty text. */
	public static CharSequence unwrapMentions(String s) {
		return s == null ? "" : NewsEntry.replaceMentions(s);
	}

	/** Text posts whose sending failed, behind notification 200; UploadErrorActivity retries or drops one. */
	public static java.util.ArrayList<NewPostActivity.PendingPost> errPosts = new java.util.ArrayList<NewPostActivity.PendingPost>();

	/** Whether the package is installed on this device. */
	public static boolean isAppInstalled(Context ctx, String pkg) {
		try {
			// getPackageInfo throws for a package that is not installed; any exception is read as
			// not installed.
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception x) {
			return false;
		}
	}

	/** The regular face of the platform, for the dialogs list's previews. */
	public static Typeface regFont = Typeface.DEFAULT;

	/** Whether v draws through the hardware renderer. */
	public static boolean isHardwareAccelerated(View v) {
		return v.isHardwareAccelerated();
	}

	/** The bitmap of a drawable resource, or null for one that is not a bitmap. */
	public static android.graphics.Bitmap getResBitmap(Resources res, int id) {
		return android.graphics.BitmapFactory.decodeResource(res, id);
	}
}
