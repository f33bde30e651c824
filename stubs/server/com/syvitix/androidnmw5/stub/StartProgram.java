/*
 * Runs the app in Robolectric's simulated device rather than on a real one. Worker threads run in
 * real time, while settle() advances the main looper in 20 ms steps. Screens are drawn into a
 * fixed 360x640 bitmap to match the mdpi qualifiers, where 1 dp is 1 pixel.
 */
package com.syvitix.androidnmw5.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.androidnmw5.Auth;
import com.syvitix.androidnmw5.MainActivity;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start command (see README), not part of the app: brings up the API
 * server stand-in with the sample data, launches MainActivity under Robolectric, signs in with
 * the sample account as a user would, and writes each screen it reaches as a PNG and a text
 * file under target/start/. -Dscreen=N opens the side menu's entry N after signing in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartProgram {
	private static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		ApiServer server = new ApiServer().load(Paths.get("stubs/server/sample/sample.json"));
		try {
			OUT.mkdirs();
			PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", server.url()).commit();
			Auth.clearSession(VKApplication.context);

			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent welcome = shadowOf(main).getNextStartedActivity();
			Activity signIn = launch(welcome);
			shoot(signIn, "1-sign-in");
			((EditText) signIn.findViewById(R.id.welcome_login)).setText("alex@example.com");
			((EditText) signIn.findViewById(R.id.welcome_password)).setText("sample");
			signIn.findViewById(R.id.welcome_sign_in).performClick();
			waitUntil(() -> signIn.isFinishing());

			main = launch(shadowOf(signIn).getNextStartedActivity());
			int screen = Integer.getInteger("screen", -1);
			if (screen >= 0) {
				((MainActivity) main).showScreen(screen);
			}
			settle(2000);
			shoot(main, "2-main");
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitUntil(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds() && System.currentTimeMillis() < end) {
			settle(20);
		}
	}

	/** Lets the app's worker threads and the main looper run for ms. */
	private static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private static void shoot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = 360, h = 640;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		try (PrintWriter out = new PrintWriter(new File(OUT, name + ".txt"), "UTF-8")) {
			out.print(texts);
		}
		System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ", title: " + a.getTitle() + ")\n" + texts);
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0 && v instanceof EditText) {
				t = "[" + ((EditText) v).getHint() + "]";
			}
			if (t != null && t.length() > 0) {
				out.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
