/*
 * Runs API request classes against the test server inherited from ServerTest. Each test sets the
 * answer for a method name, builds a request and runs it with exec, exec(view) or execSync. It
 * then checks both the parameters the server recorded and what reached the request's callback.
 * Asynchronous runs are awaited with waitFor on a field the callback writes. failCode covers many
 * request types at once through reflection.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import com.syvitix.androidnmw5.api.AuthConfirm;
import com.syvitix.androidnmw5.api.BoardAddTopic;
import com.syvitix.androidnmw5.api.DocsGet;
import com.syvitix.androidnmw5.api.Document;
import com.syvitix.androidnmw5.api.FriendsGet;
import com.syvitix.androidnmw5.api.FriendsGetSuggestions;
import com.syvitix.androidnmw5.api.GroupsGetMembers;
import com.syvitix.androidnmw5.api.NewsfeedGet;
import com.syvitix.androidnmw5.api.NewsfeedGetBanned;
import com.syvitix.androidnmw5.api.PagesGetHTML;
import com.syvitix.androidnmw5.api.VoipInit;
import com.syvitix.androidnmw5.stub.ApiServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ApiRequestTest extends ServerTest {

	/** Records what a DocsGet callback got, and on which thread. */
	static class DocsResult implements DocsGet.Callback {
		/**
		 * count starts at -100 so that a success with a count of 0 is told apart from no call at
		 * all. thread is written last in each callback, and since every field is volatile, seeing
		 * it set means the other fields are visible too.
		 */
		volatile Vector<Document> docs;
		volatile int count = -100, errorCode;
		volatile String errorMessage;
		volatile Thread thread;
		public void success(int c, Vector<Document> d) {
			count = c;
			docs = d;
			thread = Thread.currentThread();
		}
		public void fail(int ecode, String emsg) {
			errorCode = ecode;
			errorMessage = emsg;
			thread = Thread.currentThread();
		}
	}

	@Test
	public void requestSendsItsParametersAndHandsParsedObjectsToTheCallback() throws Exception {
		// The reply is the total count followed by the documents; only the second document carries
		// a thumb.
		server.answer("docs.get", "[2,{\"did\":7,\"owner_id\":5,\"title\":\"a.txt\",\"size\":2048,\"ext\":\"txt\",\"url\":\"http://127.0.0.1/a\"},"
				+ "{\"did\":8,\"owner_id\":5,\"title\":\"b.gif\",\"size\":10,\"ext\":\"gif\",\"url\":\"http://127.0.0.1/b\",\"thumb\":\"http://127.0.0.1/t\"}]");
		final DocsResult r = new DocsResult();
		new DocsGet(5, 20, 10).setCallback(r).exec();
		waitFor(() -> r.thread != null);

		ApiServer.Request req = server.last("docs.get");
		assertEquals("5", req.params.get("oid"));
		assertEquals("20", req.params.get("offset"));
		assertEquals("10", req.params.get("count"));
		// Besides its own arguments, the request carries the access token.
		assertEquals("token1", req.params.get("access_token"));
		assertEquals(2, r.count);
		assertEquals(2, r.docs.size());
		Document d = r.docs.get(0);
		assertEquals(7, d.did);
		assertEquals("a.txt", d.title);
		// 2048 bytes become "2.0 KB", that is 2048 / 1024 with one decimal.
		assertEquals("2.0 KB", d.size_str);
		assertEquals("http://127.0.0.1/t", r.docs.get(1).thumb);
	}

	@Test
	public void pageTitleWithABackslashStaysInsideItsScriptLiteral() throws Exception {
		// Each backslash must reach the server doubled inside the quoted title, or it would escape
		// the closing quote of the script literal.
		new PagesGetHTML("AC\\DC").execSync();
		assertTrue(server.last("execute").params.get("code").contains("title:\"AC\\\\DC\""));
		// With an owner of -3, the script also carries gid:3, with the sign dropped.
		new PagesGetHTML(-3, "AC\\DC").execSync();
		assertTrue(server.last("execute").params.get("code").contains("title:\"AC\\\\DC\",gid:3"));
	}

	@Test
	public void apiErrorReachesFailWithItsCodeAndMessage() throws Exception {
		server.error("docs.get", 15, "Access denied");
		final DocsResult r = new DocsResult();
		new DocsGet(5, 0, 10).setCallback(r).exec();
		waitFor(() -> r.thread != null);
		assertEquals(15, r.errorCode);
		assertEquals("Access denied", r.errorMessage);
		// Run synchronously, the same error makes execSync return false.
		assertFalse(new DocsGet(5, 0, 10).execSync());
	}

	/** The code that req's callback fail got for this reply to method, or 0 when success got it. */
	int failCode(String method, String reply, APIRequest req) throws Exception {
		// code starts at 1, a value neither branch writes, so a request that never called back
		// stands out from a success (0) or a fail.
		server.answer(method, reply);
		final int[] code = {1};
		// Whatever request class is given, the parameter of its setCallback is that request's own
		// callback interface. A dynamic proxy implements it, so one helper serves every request
		// type.
		for (Method m : req.getClass().getMethods()) {
			if (m.getName().equals("setCallback")) {
				Class<?> type = m.getParameterTypes()[0];
				m.invoke(req, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, call, args) -> {
					// A call of fail records its first argument, the error code; any other call,
					// such as success, records 0.
					code[0] = call.getName().equals("fail") ? (Integer) args[0] : 0;
					return null;
				}));
			}
		}
		// The asserted codes rely on the callback having run by the time execSync returns.
		req.execSync();
		return code[0];
	}

	@Test
	public void replyThatCannotBeParsedReachesFail() throws Exception {
		// Each reply is valid JSON of a shape the request cannot turn into its result; for every
		// one of them, the outcome must be fail with -1.
		assertEquals(-1, failCode("docs.get", "[1,{\"did\":7}]", new DocsGet(5, 0, 10)));
		assertEquals(-1, failCode("execute", "{\"users\":[]}", new GroupsGetMembers(5, 0, 50)));
		assertEquals(-1, failCode("newsfeed.get", "{\"items\":[]}", new NewsfeedGet("", 0, 20, false, 0)));
		assertEquals(-1, failCode("newsfeed.getBanned", "{\"profiles\":[{\"uid\":2}]}", new NewsfeedGetBanned()));
		assertEquals(-1, failCode("auth.confirm", "1", new AuthConfirm("+100", "1234", "secret")));
		assertEquals(-1, failCode("board.addTopic", "{\"tid\":5}", new BoardAddTopic(5, "Rides", "Who drives?")));
		assertEquals(-1, failCode("voip.init", "{\"server\":\"s\"}", new VoipInit()));
		assertEquals(-1, failCode("execute", "{}", new PagesGetHTML(-3, "Rules")));
		assertEquals(-1, failCode("execute.getMyFriends", "{\"f\":[]}", new FriendsGet(0, false)));
		assertEquals(-1, failCode("execute", "{\"f\":[]}", new FriendsGetSuggestions()));
	}

	@Test
	public void unreachableServerFailsWithMinusOne() throws Exception {
		// With the server stopped, the connection itself fails, which also reaches fail with -1;
		// success is never called, so docs stays null.
		server.stop();
		final DocsResult r = new DocsResult();
		new DocsGet(5, 0, 10).setCallback(r).exec();
		waitFor(() -> r.thread != null);
		assertEquals(-1, r.errorCode);
		assertEquals(null, r.docs);
	}

	@Test
	public void execWithViewCallsBackOnTheUiThreadAfterReturning() throws Exception {
		server.answer("docs.get", "[0]");
		final DocsResult r = new DocsResult();
		APIRequest req = new DocsGet(5, 0, 10).setCallback(r);
		// exec(view) hands back the same request at once, and the callback has not run yet when it
		// returns.
		assertSame(req, req.exec(new View(VKApplication.context)));
		assertEquals(null, r.thread);
		waitFor(() -> r.thread != null);
		// The callback is posted to the main looper and runs on its thread.
		assertSame(Looper.getMainLooper().getThread(), r.thread);
		assertEquals(0, r.count);
	}

	@Test
	public void cancelledRequestNeverCallsBack() throws Exception {
		server.answer("docs.get", "[0]");
		final DocsResult r = new DocsResult();
		// cancel() right after exec(view) must stop the callback, even though the request still
		// reaches the server.
		new DocsGet(5, 0, 10).setCallback(r).exec(new View(VKApplication.context)).cancel();
		waitFor(() -> server.count("docs.get") == 1);
		// The sleep gives the reply time to come back, and shadowIdle then runs whatever the main
		// looper holds; nothing may have reached the callback.
		Thread.sleep(100);
		shadowIdle();
		assertEquals(null, r.thread);
	}

	static void shadowIdle() {
		// Runs the tasks already due on the main looper's shadow.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ownFriendListTakesTheNameCasesFromItsParallelArrays() throws Exception {
		// ff and fl run parallel to f: index 0 belongs to uid 2 and index 1 to uid 3.
		server.answer("execute.getMyFriends", "{\"f\":[{\"uid\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_rec\":\"p2\",\"online\":1},"
				+ "{\"uid\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"photo_rec\":\"p3\",\"online\":0}],\"ff\":[\"Anna\",\"Bobby\"],\"fl\":[\"Leeva\",\"Rayev\"]}");
		final AtomicReference<ArrayList<UserProfile>> got = new AtomicReference<ArrayList<UserProfile>>();
		new FriendsGet(0, false).setCallback(new FriendsGet.Callback() {
			public void success(ArrayList<UserProfile> profiles) {
				got.set(profiles);
			}
			public void fail(int ecode, String emsg) {
			}
		}).exec();
		waitFor(() -> got.get() != null);
		assertEquals(2, got.get().size());
		assertEquals("Ann Lee", got.get().get(0).fullName);
		// The other name case, first from ff and last from fl joined by a space, ends up in
		// university.
		assertEquals("Anna Leeva", got.get().get(0).university);
		assertEquals(1, got.get().get(0).online);
		assertEquals(0, got.get().get(1).online);
		assertEquals("Bobby Rayev", got.get().get(1).university);
	}

	@Test
	public void feedItemsTakeAuthorsFromProfilesAndGroupsAndKeepReposts() throws Exception {
		// source_id -10 names group 10, so the author comes from groups; copy_owner_id 2 points at
		// the reposted post's author in profiles.
		server.answer("newsfeed.get", "{\"items\":[{\"type\":\"post\",\"source_id\":-10,\"post_id\":4,\"date\":1000,\"text\":\"hello\","
				+ "\"likes\":{\"count\":3,\"user_likes\":1},\"comments\":{\"count\":2,\"can_post\":1},\"reposts\":{\"count\":1,\"user_reposted\":0},"
				+ "\"copy_owner_id\":2,\"copy_post_id\":9,\"copy_text\":\"mine\","
				+ "\"attachments\":[{\"type\":\"photo\",\"photo\":{\"pid\":1,\"owner_id\":2,\"src\":\"s\",\"src_big\":\"b\"}}]}],"
				+ "\"profiles\":[{\"uid\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo\":\"p2\",\"sex\":1}],"
				+ "\"groups\":[{\"gid\":10,\"name\":\"Club\",\"photo\":\"g10\",\"is_admin\":1}],\"new_from\":\"abc\",\"new_offset\":1}");
		final AtomicReference<Object[]> got = new AtomicReference<Object[]>();
		new NewsfeedGet("", 0, 20, false, 0).setCallback(new NewsfeedGet.Callback() {
			public void success(ArrayList<NewsEntry> news, String from, int offset) {
				got.set(new Object[]{news, from, offset});
			}
			public void fail(int ecode, String emsg) {
			}
		}).exec();
		waitFor(() -> got.get() != null);
		// The feed's request is the first one the server saw.
		assertEquals("newsfeed.get", server.requests().get(0).method);
		@SuppressWarnings("unchecked")
		NewsEntry e = ((ArrayList<NewsEntry>) got.get()[0]).get(0);
		assertEquals("abc", got.get()[1]);
		assertEquals(1, got.get()[2]);
		assertEquals(-10, e.ownerID);
		assertEquals("Club", e.userName);
		assertEquals("g10", e.userPhotoURL);
		assertTrue("a post of an administered group", e.flag(0x40));
		assertTrue("liked", e.flag(8));
		assertTrue("repost", e.flag(32));
		// The repost's author resolves through profiles to Ann Lee.
		assertEquals(2, e.retweetUID);
		assertEquals("Ann Lee", e.retweetUserName);
		assertEquals(3, e.numLikes);
		assertEquals(1, e.attachments.size());
		// The cast fails the test if the attachment was parsed into another type.
		assertNotNull((PhotoAttachment) e.attachments.get(0));
	}
}
