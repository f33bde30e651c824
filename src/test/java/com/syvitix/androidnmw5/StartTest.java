/*
 * Drives the app's start-up, sign-in, log-out and main-menu flow with Robolectric, against the API
 * server that the inherited `server` field scripts. Each test first scripts `server` answers or an
 * account, then acts on real activities. Sign-in, counters and polling finish on other threads, so
 * the tests wait on a visible result with waitFor before asserting. They then check both the
 * requests `server` recorded and static state such as Global.uid, Auth.accessToken and the
 * LongPollService counters. signInScreen and type are the shared steps: the first reaches
 * WelcomeActivity the way a signed-out start does, and the second submits the form.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.androidnmw5.ui.MenuOverlayView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class StartTest extends ServerTest {

	/**
	 * Clearing the session first is what makes MainActivity hand over to WelcomeActivity and
	 * finish. WelcomeActivity is then built from that same redirect intent, so it starts exactly
	 * as the app would start it.
	 */
	private WelcomeActivity signInScreen() {
		Auth.clearSession(VKApplication.context);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		return Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
	}

	/**
	 * Both fields are set before the click because the sign-in handler reads them at click time.
	 * An empty string tests the empty-field check.
	 */
	private static void type(WelcomeActivity w, String login, String password) {
		((EditText) w.findViewById(R.id.welcome_login)).setText(login);
		((EditText) w.findViewById(R.id.welcome_password)).setText(password);
		w.findViewById(R.id.welcome_sign_in).performClick();
	}

	@Test
	public void signInStoresTheSessionAndTheUserThenOpensTheMenu() throws Exception {
		// The account ties this login and password to uid 7. The users.get reply points its photo
		// at the server's own files path, so loading the photo also stays local.
		server.account("ann@example.com", "secret", 7);
		server.answer("users.get", "[{\"uid\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_rec\":\"" + server.url() + "files/7.png\"}]");
		final WelcomeActivity w = signInScreen();
		type(w, "ann@example.com", "secret");
		// Sign-in ends with WelcomeActivity finishing itself, which is the only signal the test
		// can wait on.
		waitFor(() -> w.isFinishing());

		assertEquals(7, Global.uid);
		assertNotNull(Auth.accessToken);
		// The profile request must use the uid and the new token from sign-in, not values from an
		// earlier session.
		assertEquals("7", server.last("users.get").params.get("uids"));
		assertEquals(Auth.accessToken, server.last("users.get").params.get("access_token"));
		// The stored name is the first and last name joined by one space, kept under "username" in
		// the preferences file opened with a null name.
		assertEquals("Ann Lee", VKApplication.context.getSharedPreferences((String) null, 0).getString("username", null));
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.menu_user_name)).getText().toString());
		// Opening the menu after sign-in also starts the long-poll service.
		assertEquals(LongPollService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldSaysSoAndStays() throws Exception {
		server.account("ann@example.com", "secret", 7);
		final WelcomeActivity w = signInScreen();
		final TextView error = (TextView) w.findViewById(R.id.welcome_error);

		// An empty field is caught before any request, so the message appears at once and no token
		// request is counted.
		type(w, "ann@example.com", "");
		assertEquals(w.getString(R.string.welcome_empty), error.getText().toString());
		assertEquals(0, server.count("token"));

		type(w, "ann@example.com", "wrong");
		waitFor(() -> error.getText().length() > 0);
		assertEquals(w.getString(R.string.welcome_wrong), error.getText().toString());
		// The count stays at one: the empty attempt never reached the token endpoint, and the
		// wrong password reached it once.
		assertEquals(1, server.count("token"));
		assertNull(Auth.accessToken);
		assertNull(shadowOf(w).getNextStartedActivity());
	}

	@Test
	public void logOutEndsTheSessionAndReturnsToSignIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server must see exactly one auth.logout, and the stored token must then be null.
		LongPollService.logOut(true);
		main.restartAfterLogout();
		assertEquals(1, server.count("auth.logout"));
		assertNull(Auth.accessToken);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// the next start asks to sign in again
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no session left, a fresh MainActivity finishes at once to send the user to sign-in.
		assertTrue(main.isFinishing());
	}

	@Test
	public void theMenuOpensFromItsHalfShownStripToo() throws Exception {
		// visible() attaches the window, so the menu overlay can be found under the decor view and
		// gets a size.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		MenuOverlayView menu = find(main.getWindow().getDecorView(), MenuOverlayView.class);
		menu.setMode(MenuOverlayView.MODE_HALF_VISIBLE);
		// Running the main looper's queued work lets the mode change settle before the menu is
		// opened from the half-shown strip.
		shadowOf(Looper.getMainLooper()).idle();
		menu.openMenu();
		waitFor(menu::isMenuOpen);
	}

	@Test
	public void countersFromTheUpdateChannelReachTheMenuBadge() throws Exception {
		// With one notification and no friend requests, the badge is expected to show "1".
		server.answer("account.getCounters", "{\"notifications\":1,\"friends\":0}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView badge = (TextView) main.findViewById(R.id.badge);
		// startCommand starts the update channel; the finally block destroys the service so it
		// does not keep running after the test.
		ServiceController<LongPollService> service = Robolectric.buildService(LongPollService.class).create().startCommand(0, 1);
		try {
			waitFor(() -> "1".equals(badge.getText().toString()));
			server.update("[100,3,2]");
			// The update carries 3 and 2; the badge shows their sum, 3 + 2 = 5, and the service
			// keeps each value in its own static field.
			waitFor(() -> "5".equals(badge.getText().toString()));
			assertEquals(3, LongPollService.numNotifications);
			assertEquals(2, LongPollService.numFriendRequests);
		} finally {
			service.destroy();
		}
	}
}
