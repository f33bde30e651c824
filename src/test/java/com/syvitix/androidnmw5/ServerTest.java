package com.syvitix.androidnmw5;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.syvitix.androidnmw5.stub.ApiServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against a fresh API server stand-in, signed in as user 1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer();
		PreferenceManager.getDefaultSharedPreferences(VKApplication.context).edit().putString("api_server", server.url()).commit();
		Auth.setSession(VKApplication.context, "token1", 1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
