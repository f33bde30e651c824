/*
 * Shows one owner's documents as a paged list, by default the current user's, loading 100 at a
 * time with the current list size as the offset. The first page replaces a central spinner. Later
 * pages are requested when the image-loading wrapper reports the last row was reached, and a
 * footer spinner signals more to come. Thumbnails are fetched through the wrapper and put into
 * visible rows as they arrive. Tapping a row either returns the document to the calling activity
 * in select mode or opens its URL.
 */
package com.syvitix.androidnmw5.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.api.DocsGet;
import com.syvitix.androidnmw5.api.Document;
import com.syvitix.androidnmw5.ui.ListImageLoaderAdapter;
import com.syvitix.androidnmw5.ui.ListImageLoaderWrapper;
import com.syvitix.androidnmw5.ui.PaddingColorDrawable;

import java.util.Vector;

public class DocumentsFragment extends SherlockFragment implements ListImageLoaderWrapper.Listener {

  private FrameLayout contentView;
  private ListView list;
  private DocsAdapter adapter;
  private FrameLayout footerView;
  private int ownerID;
  private TextView emptyView;

  /**
   * Blocks parallel page requests: set when a request starts and cleared when it ends, on success
   * or failure.
   */
  protected boolean dataLoading = false;
  protected boolean moreAvailable = false;
  /**
   * All documents loaded so far, in server order; its size is both the offset of the next page and
   * the adapter's row count.
   */
  private Vector<Document> docs=new Vector<Document>();
  private ListImageLoaderWrapper imgWrapper;
  private ProgressBar bigProgress;
  private boolean selectMode;

  @Override
  public void onAttach(Activity act) {
    super.onAttach(act);
    act.setTitle(R.string.docs);
    SherlockFragmentActivity sa=getSherlockActivity();
    sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
    sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    ownerID=getArguments().getInt("oid", Global.uid);
    selectMode=getArguments().getBoolean("select");

    contentView=new FrameLayout(act);
    contentView.setBackgroundColor(0xffffffff);
    footerView=new FrameLayout(act);

    ProgressBar pb=new ProgressBar(act);
    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
    lp.gravity=Gravity.CENTER;
    pb.setLayoutParams(lp);
    footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
    footerView.addView(pb);
    pb.setVisibility(View.GONE);

    list=new ListView(act);
    // The footer is added before setAdapter, which older ListView versions require, and as not
    // selectable, so taps on it do not reach the item listener.
    list.addFooterView(footerView, null, false);
    if (list.getAdapter()==null)
      list.setAdapter(adapter=new DocsAdapter());
    list.setDivider(null);
    list.setCacheColorHint(0xffffffff);
    list.setBackgroundColor(0xffffffff);
    list.setVerticalFadingEdgeEnabled(false);
    list.setSelector(R.drawable.highlight);
    list.setDivider(new PaddingColorDrawable(0xffe5e5e5, Global.scale(6)));
    list.setDividerHeight(Global.scale(1));
    contentView.addView(list);
    imgWrapper=new ListImageLoaderWrapper(new DocsThumbsAdapter(), list, this);

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Converts the list position to an index into docs; with no header views the two are
        // equal.
        int i=pos-list.getHeaderViewsCount();
        if (selectMode){
          Intent intent=new Intent();
          intent.putExtra("document", docs.get(i));
          getActivity().setResult(Activity.RESULT_OK, intent);
          getActivity().finish();
        }else{
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(docs.get(i).url)));
        }
      }
    });

    emptyView=new TextView(act);
    emptyView.setTextColor(0xff777777);
    emptyView.setText(R.string.no_docs);
    emptyView.setTextSize(17);
    emptyView.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    lparams.gravity=Gravity.CENTER;
    emptyView.setLayoutParams(lparams);
    emptyView.setVisibility(View.GONE);
    contentView.addView(emptyView);

    bigProgress=new ProgressBar(act);
    FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    lp2.gravity=Gravity.CENTER;
    bigProgress.setLayoutParams(lp2);
    bigProgress.setVisibility(View.VISIBLE);
    contentView.addView(bigProgress);

    // The first page is requested as soon as the views exist, before onCreateView hands
    // contentView to the activity.
    loadData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return contentView;
  }

  public void onScrollStopped() {
  }

  public void onScrollStarted() {
  }

  /**
   * Called by ListImageLoaderWrapper; both flags must allow it, so a fast scroll does not fetch
   * the same offset twice or ask past the end.
   */
  public void onScrolledToLastItem() {
    if (moreAvailable && !dataLoading) {
      loadData();
    }
  }

  public void loadData() {
    dataLoading = true;
    // With 250 documents, offsets 0, 100 and 200 are fetched and the list grows to 100, 200 and
    // 250; moreAvailable turns false after the third page, hiding the footer spinner.
    new DocsGet(ownerID, docs.size(), 100).setCallback(new DocsGet.Callback() {
      public void success(int total, Vector<Document> apiDocs) {
        docs.addAll(apiDocs);
        bigProgress.setVisibility(View.GONE);
        moreAvailable = docs.size() < total;
        // The footer's first child is the small spinner added in onAttach.
        footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
        updateList();
        dataLoading = false;
        // The empty message appears only when the server reports no documents at all, not when a
        // later page comes back short.
        if (total==0)
          emptyView.setVisibility(View.VISIBLE);
      }

      // A failed later page leaves moreAvailable true, so reaching the end again retries the same
      // offset; a failed first page leaves it false, so nothing retries.
      public void fail(int ecode, String emsg) {
        dataLoading = false;
        bigProgress.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.err_text, Toast.LENGTH_SHORT).show();
      }
    }).exec(contentView);
  }

  public void updateList() {
    // runOnUiThread lets this be called from any thread. The adapter refresh comes first so the
    // wrapper sees the new rows when it requests thumbnails.
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        adapter.notifyDataSetChanged();
        imgWrapper.updateImages();
      }
    });
  }

  private class DocsAdapter extends BaseAdapter {
    public int getCount() {
      return docs.size();
    }

    public Object getItem(int i) {
      return null;
    }

    public long getItemId(int i) {
      return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
      View v = view;
      if (v == null)
        v = View.inflate(getActivity(), R.layout.documents_item, null);
      // The type badge is the extension upper-cased and cut to four characters: "pdf" gives "PDF"
      // and "torrent" gives "TORR".
      Document doc = docs.get(i);
      ((TextView) v.findViewById(R.id.docs_item_title)).setText(doc.title);
      ((TextView) v.findViewById(R.id.docs_item_type)).setText(doc.ext.toUpperCase().substring(0, Math.min(doc.ext.length(), 4)));
      // The info line is the extension, a comma and the size text, upper-cased as a whole, so
      // "pdf" becomes "PDF, " followed by the size.
      String info=new StringBuilder(doc.ext).append(", ").append(doc.size_str).toString();
      ((TextView) v.findViewById(R.id.docs_item_info)).setText(info.toUpperCase());

      if (doc.thumb!=null){
        v.findViewById(R.id.docs_item_thumb).setVisibility(View.VISIBLE);
        // Rows are recycled, so the image is cleared when this thumbnail is not loaded yet;
        // otherwise another document's picture would remain until the load finishes.
        if (imgWrapper.isAlreadyLoaded(doc.thumb)){
          ((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(imgWrapper.get(doc.thumb));
        }else{
          ((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(null);
        }
      }else{
        v.findViewById(R.id.docs_item_thumb).setVisibility(View.GONE);
      }
      return v;
    }
  }

  private class DocsThumbsAdapter extends ListImageLoaderAdapter{
    @Override
    public int getItemCount() {
      return docs.size();
    }

    @Override
    public int getImageCountForItem(int item) {
      // Each document has at most one image, its thumb URL; documents without one report zero
      // images.
      return docs.get(item).thumb!=null ? 1 : 0;
    }

    @Override
    public String getImageURL(int item, int image) {
      return docs.get(item).thumb;
    }

    @Override
    public void imageLoaded(int item, int image, final Bitmap bitmap) {
      // Maps the item index to a list position and then to a child view. With no headers, first
      // visible position 10 and item 12 give child 2. Rows off-screen are ignored and pick up the
      // bitmap from imgWrapper in getView when they scroll in.
      int i=item+list.getHeaderViewsCount();
      if (i>=list.getFirstVisiblePosition() && i<=list.getLastVisiblePosition()){
        final View v=list.getChildAt(i-list.getFirstVisiblePosition());
        // The bitmap is applied through a post to contentView so the view change runs on the UI
        // thread, whichever thread the loader calls from.
        contentView.post(new Runnable() {
          public void run() {
            if (v!=null){
              View vv=v.findViewById(R.id.docs_item_thumb);
              if (vv!=null)
                ((ImageView)vv).setImageBitmap(bitmap);
            }
          }
        });
      }
    }
  }
}
