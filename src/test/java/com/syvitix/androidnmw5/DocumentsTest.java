/*
 * Robolectric tests of the document list and of document attachments, run against the test server.
 * Each test queues canned docs.get answers or served files, builds an activity and waits for rows
 * to bind. It then checks the row text, the thumbnail, or the intent or activity result a tap
 * produces. docs() builds the JSON answer, png() supplies thumbnail bytes, and row() blocks until
 * a bound row exists, so no assertion reads an unbound view.
 */
package com.syvitix.androidnmw5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.Document;
import com.syvitix.androidnmw5.ui.GifView;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes png() produce real PNG bytes and lets the list decode them into a
 * BitmapDrawable, which the thumbnail wait depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends ServerTest {
	/** A 1x1 GIF. */
	static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAAAAAAALAAAAAABAAEAAAICRAEAOw==");

	/**
	 * The answer is a JSON array whose first element is the total and whose rest are documents.
	 * Only the second document has a thumb, so the first row must hide its thumbnail. With a total
	 * of 3 and two documents given, the list knows a third exists and asks for it at offset 2.
	 */
	private String docs(int total, String thumbURL) {
		return "[" + total + ",{\"did\":1,\"owner_id\":1,\"title\":\"notes.txt\",\"size\":3072,\"ext\":\"txt\",\"url\":\"" + server.url() + "files/notes.txt\"},"
				+ "{\"did\":2,\"owner_id\":1,\"title\":\"cat.gif\",\"size\":40,\"ext\":\"gif\",\"url\":\"" + server.url() + "files/cat.gif\",\"thumb\":\"" + thumbURL + "\"}]";
	}

	private static byte[] png() {
		// A 4x4 solid red bitmap, losslessly encoded; these tests only check that it decodes into
		// a bitmap drawable.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static View row(ListView list, int i) throws Exception {
		// Rows bind after the server answers, so this waits until child i exists and has a title
		// view. The child index equals the adapter position only while the list sits at its top.
		waitFor(() -> list.getChildCount() > i && list.getChildAt(i).findViewById(R.id.docs_item_title) != null);
		return list.getChildAt(i);
	}

	@Test
	public void theListShowsTheDocumentsAndATapOpensOne() throws Exception {
		server.answer("docs.get", docs(2, server.file("t.png", png())));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		openFromMenu(main, "DocumentsFragment");
		ListView list = find(main.findViewById(R.id.main_content), ListView.class);
		View first = row(list, 0), second = row(list, 1);

		assertEquals(Integer.toString(Global.uid), server.last("docs.get").params.get("oid"));
		assertEquals("notes.txt", ((TextView) first.findViewById(R.id.docs_item_title)).getText().toString());
		// 3072 bytes is shown as 3.0 KB (3072 / 1024), after the upper-cased extension.
		assertEquals("TXT, 3.0 KB", ((TextView) first.findViewById(R.id.docs_item_info)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.docs_item_thumb).getVisibility());
		final ImageView thumb = (ImageView) second.findViewById(R.id.docs_item_thumb);
		// The thumbnail is fetched from the served file in the background, so its drawable is
		// polled until it becomes a bitmap.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

		// Outside select mode, a tap opens the document's url in an outside viewer.
		list.performItemClick(second, 1, 1);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.url() + "files/cat.gif", view.getDataString());
	}

	@Test
	public void theNextPageLoadsAtTheEndAndSelectModeReturnsTheDocument() throws Exception {
		// The empty thumb leaves both rows without a thumbnail. The total of 3 against two
		// documents makes reaching the end ask for offset 2.
		server.answer("docs.get", docs(3, ""));
		server.answer("docs.get", "offset", "2", "[3,{\"did\":3,\"owner_id\":1,\"title\":\"c.pdf\",\"size\":1,\"ext\":\"pdf\",\"url\":\"u\"}]");
		Bundle args = new Bundle();
		args.putBoolean("select", true);
		// The select flag reaches the fragment as its args, passed through the wrapper activity's
		// extras.
		Intent intent = new Intent(VKApplication.context, FragmentWrapperActivity.class).putExtra("class", "DocumentsFragment").putExtra("args", args);
		Activity act = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().visible().get();
		ListView list = find(act.findViewById(R.id.fragment_wrapper), ListView.class);
		row(list, 1);
		// Both docs.get requests must be made, and the adapter then holds 4 items for the three
		// documents.
		waitFor(() -> server.count("docs.get") == 2 && list.getAdapter().getCount() == 4);

		// In select mode, a tap finishes the activity with RESULT_OK and the parcelled document
		// instead of opening a viewer.
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(3, ((Document) shadowOf(act).getResultIntent().getParcelableExtra("document")).did);
	}

	@Test
	public void aGifAttachmentPlaysInlineOnATapAndStopsOnTheNext() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().visible().get();
		DocumentAttachment att = new DocumentAttachment("cat.gif", server.file("cat.gif", GIF), 40, "");
		DocAttachView v = (DocAttachView) att.getViewForList(act);
		act.setContentView(v);
		// The first tap adds a GifView that lays out once the GIF has loaded; a second tap removes
		// it again.
		v.performClick();
		GifView gif = find(v, GifView.class);
		assertNotNull(gif);
		waitFor(() -> gif.getHeight() > 0);
		v.performClick();
		assertNull(find(v, GifView.class));
		// a long press opens the file outside
		v.performLongClick();
		assertEquals(server.url() + "files/cat.gif", shadowOf(act).getNextStartedActivity().getDataString());
	}
}
