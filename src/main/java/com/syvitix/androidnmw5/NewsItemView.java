/*
 * Renders one feed post as a RelativeLayout. When a view is recycled, reset must be called before
 * setData, because setData throws if an entry is still bound. setData binds a NewsEntry to the
 * inflated child views: author, repost header, text, attachments, counters and the latest comment.
 * The static addAttachments builds the attachment views and wires photo taps to openPhotoList,
 * which measures the thumbs on screen and opens the photo viewer. Liking updates the counts at
 * once, keeps at most one request in flight, and then reconciles or rolls back in the callbacks.
 * addToLoader and removeImages alternate through the imgRemoved flag.
 */
package com.syvitix.androidnmw5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidnmw5.api.WallLike;
import com.syvitix.androidnmw5.fragments.PhotoViewerFragment;
import com.syvitix.androidnmw5.ui.FlowLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class NewsItemView extends RelativeLayout {

	private FlowLayout attachContainer;
	private TextView postComments, postLikes, postReposts;
	private TextView post, name;
	private TextView retweetName, retweetText, retweetTime;
	private ImageView retweetPhoto;
	/**
	 * The bound entry; null means unbound. setData requires it to be null, and the like callbacks
	 * compare against it to drop stale responses.
	 */
	NewsEntry e=null;
	private OnInfoUpdateListener updListener;
	public boolean showDateAgo=true;
	/**
	 * The last relative date text written, so updateDate can skip a setText when the text has not
	 * changed.
	 */
	String ta="";
	int nlikes=0;
	/**
	 * Starts true so that the first addToLoader call registers the images; after that it flips on
	 * each addToLoader/removeImages pair.
	 */
	boolean imgRemoved=true;
	private boolean photosMode=false;
	/**
	 * True while a WallLike request is outstanding. Taps made during that time only change local
	 * state, and they are reconciled when the response arrives.
	 */
	private boolean liking=false;
	private long lst;
	public NewsItemView(Context context) {
		super(context);
	}

	public NewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate(){
		attachContainer=(FlowLayout) findViewById(R.id.post_attach_container);
		postComments=(TextView)findViewById(R.id.post_comments);
		postLikes=(TextView)findViewById(R.id.post_likes);
		postReposts=(TextView)findViewById(R.id.post_reposts);
		retweetName=(TextView)findViewById(R.id.post_retweet_name);
		retweetTime=(TextView)findViewById(R.id.post_retweet_time);
		retweetPhoto=(ImageView)findViewById(R.id.post_retweet_photo);
		name=(TextView)findViewById(R.id.poster_name_view);
		retweetText=(TextView)findViewById(R.id.post_retweet_text);
		post=(TextView)findViewById(R.id.post_view);
		if(findViewById(R.id.post_comments)!=null){
			postComments.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args=new Bundle();
					args.putParcelable("entry", e);
					args.putBoolean("comment", true);
					Navigate.to("PostViewFragment", args, (Activity)getContext());
				}
			});
			postLikes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flag 8 is the liked state, which updateInfoLine also shows as the likes
					// button's selected state, so each tap inverts it.
					like(!e.flag(8));
				}
			});
			postReposts.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
	Intent intent=new Intent(getContext(), RepostActivity.class);
	intent.putExtra("post", e);
	getContext().startActivity(intent);
}				});
		}
	}
	
	/**
	 * Must run before a recycled view is bound again. A like response for the previous post is
	 * then dropped by the null or owner/post id check in the callbacks.
	 */
	public void reset(){
		liking=false;
		e=null;
	}
	
	/**
	 * Logs the milliseconds elapsed since t under the tag "vk".
	 */
	private static void logtime(long t){
		Log.d("vk", "- "+(System.currentTimeMillis()-t));
	}
	
	/**
	 * Throws IllegalStateException unless reset was called since the last bind. In photosMode the
	 * preview text and the counter-row visibility are left untouched. A null userName on the entry
	 * itself is replaced with "DELETED".
	 */
	public void setData(NewsEntry entry, boolean photosMode){
		long t=System.currentTimeMillis();
		this.photosMode=photosMode;
			if(e!=null)throw new IllegalStateException();
			e=entry;
			if(e.userName==null) e.userName="DELETED";
			name.setText(e.userName);
			// Only type 0 entries with flag 32 show the repost header. Other types hide it, but
			// only when the layout actually contains those views.
			if(e.type==0){
				if(e.flag(32)){
					retweetName.setVisibility(View.VISIBLE);
					retweetPhoto.setVisibility(View.VISIBLE);
					retweetTime.setVisibility(View.VISIBLE);
					retweetName.setText(e.retweetUserName);
					String rtime;
					// A value of -1 selects the photo label and -2 the video label. A positive
					// value is a time shown relatively, and 0 or any other negative value gives an
					// empty string.
					if(e.retweetOrigTime==-1){
						rtime=getResources().getString(R.string.photo);
					}else if(e.retweetOrigTime==-2){
						rtime=getResources().getString(R.string.video);
					}else if(e.retweetOrigTime>0){
						rtime=Global.langDateRelative(e.retweetOrigTime, getResources());
					}else{
						rtime="";
					}
					retweetTime.setText(rtime);
					if(e.retweetText!=null && e.retweetText.length()>0){
						retweetText.setVisibility(View.VISIBLE);
						retweetText.setText(e.displayableRetweetText);
					}else
						retweetText.setVisibility(View.GONE);
				}else{
					retweetName.setVisibility(View.GONE);
					retweetPhoto.setVisibility(View.GONE);
					retweetTime.setVisibility(View.GONE);
					retweetText.setVisibility(View.GONE);
				}
			}else if(findViewById(R.id.post_retweet_name)!=null){
				retweetName.setVisibility(View.GONE);
				retweetPhoto.setVisibility(View.GONE);
				retweetTime.setVisibility(View.GONE);
				retweetText.setVisibility(View.GONE);
			}
			// Flag 16 draws the preview text in the hint colour instead of the main text colour.
			if(!photosMode){
			if(e.flag(16))
				post.setTextColor(getResources().getColorStateList(R.color.hint));
			else
				post.setTextColor(getResources().getColorStateList(R.color.main_text));
			post.setText(e.displayablePreviewText);
			}
			nlikes=entry.numLikes;
		// Types 6, 7 and 9 have no likes, comments or reposts row. Type 4 has the row but no
		// reposts button.
		if(e.type!=6 && e.type!=7 && e.type!=9){
			// Visibility depends on e.text, so e.text must be non-null here even though
			// displayablePreviewText is what gets shown.
			post.setVisibility(e.text.length()==0 ? View.GONE : View.VISIBLE);
		if(!photosMode){
			postLikes.setVisibility(View.VISIBLE);
			postComments.setVisibility(View.VISIBLE);
			postReposts.setVisibility(e.type!=4 ? View.VISIBLE : View.GONE);
			if(findViewById(R.id.post_divider)!=null)
				findViewById(R.id.post_divider).setVisibility(View.VISIBLE);
		}
		}else{
		if(!photosMode){
			postLikes.setVisibility(View.GONE);
			postComments.setVisibility(View.GONE);
			postReposts.setVisibility(View.GONE);
			if(findViewById(R.id.post_divider)!=null)
				findViewById(R.id.post_divider).setVisibility(View.GONE);
		}
		}
			logtime(t);
		// Recycles the previous post's attachment views before new ones are added to the same
		// container.
		resetAttachments();
		if(e.attachments.size()>0){
			attachContainer.setVisibility(View.VISIBLE);
			// Thumbs get their sizes here, for every post shown: the box is the shorter screen side
			// minus Global.scale(66f), capped at 604, 0.666 as high (604x402 when that side minus
			// the margin is 700).
			int tSize=Math.min(Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)-Global.scale(66f), 604);
			// The thumb height is two thirds of the width; for example, a width of 604 gives a
			// height of 402.
			ZhukovLayout.processThumbs(tSize, (int) (tSize*0.666f), e.attachments);
			// Passing this as the item with a non-null entry makes addAttachments build list views
			// rather than full views.
			addAttachments(this, e.attachments, e);
		}else{
			attachContainer.setVisibility(View.GONE);
		}
			logtime(t);
		updateInfoLine();
		
		// The last-comment block is inflated once, placed below post_comments, and reused on later
		// binds of this view.
		if(e.lastComment!=null){
			View lcv=findViewById(R.id.post_ncomment);
			if(lcv==null){
				lcv=View.inflate(getContext(), R.layout.ncomment, null);
				lcv.setId(R.id.post_ncomment);
				lcv.setClickable(false);
				lcv.setFocusable(false);
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.post_comments);
				lcv.setLayoutParams(lp);
				addView(lcv);
			}
			((TextView)lcv.findViewById(R.id.ncomm_comment)).setText(Global.replaceEmoji(Global.replaceHTML(e.lastComment).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2")));
			((TextView)lcv.findViewById(R.id.ncomm_user)).setText(e.lastCommentUserName);
			((TextView)lcv.findViewById(R.id.ncomm_time)).setText(Global.langDate(getResources(), e.lastCommentTime));
			// Only the photo reference is stored, as the view's tag; the image itself is not
			// loaded here. addToLoader later registers this ImageView.
			lcv.findViewById(R.id.ncomm_photo).setTag(e.lastCommentUserPhoto);
			// More than one comment uses the plural resource. Otherwise a fixed single-comment
			// string is shown.
			if(e.numComments>1){
				((TextView)findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, e.numComments, getResources()));
			}else{
				((TextView)findViewById(R.id.ncomm_ntext)).setText(R.string.comments_one_comment);
			}
		}
			logtime(t);
	}
	
	/**
	 * Children whose tag is a String go back through Attachment.reuseView with that tag before all
	 * children are removed. Untagged children are simply dropped, and a missing container does
	 * nothing.
	 */
	public void resetAttachments(){
		if(attachContainer!=null){
			for(int i=0;i<attachContainer.getChildCount();i++){
				View att=attachContainer.getChildAt(i);
				if(att.getTag()!= null && att.getTag() instanceof String)
			Attachment.reuseView(att, att.getTag().toString());
			}
			attachContainer.removeAllViews();
		}
	}
	
	
	/**
	 * Works in two passes. The first counts standalone photos (albums excluded) and collects the
	 * audio attachments into a playlist. The second builds each view and adds it to the item's
	 * post_attach_container. A null entry selects full views instead of list views.
	 */
	public static void addAttachments(View item, ArrayList<Attachment> atts, final NewsEntry e){
		long t=System.currentTimeMillis();
		int nPhotos=0, pi=0;
		int ai=0;
		final ArrayList<Photo> photos=new ArrayList<Photo>();
		ArrayList<AudioFile> audios=new ArrayList<AudioFile>();
		for(Iterator<Attachment> i=atts.iterator();i.hasNext();){
			Attachment att=i.next();
			if(att instanceof PhotoAttachment && !(att instanceof AlbumAttachment))
				nPhotos++;
			if(att instanceof AudioAttachment){
				AudioAttachment aa=(AudioAttachment) att;
				audios.add(new AudioFile(aa.aid, aa.oid, aa.artist, aa.title, aa.duration, null));
			}
		}
		// Null when there is no audio. Otherwise every audio view shares this one array and gets
		// its own position in it.
		final AudioFile[] audioPlaylist=audios.size()>0 ? audios.toArray(new AudioFile[audios.size()]) : null;
			logtime(t);
		View thumb=null;
		for(Iterator<Attachment> i=atts.iterator();i.hasNext();){
			Attachment att=i.next();
			if(att==null) continue;
			View viewForList = e!=null ? att.getViewForList(item.getContext()) : att.getFullView(item.getContext());
			if(nPhotos>0 && att instanceof PhotoAttachment && !(att instanceof AlbumAttachment)){
				// pi counts only standalone photos, so idx indexes the photos list. For example,
				// attachments [audio, photo, photo] give the photos idx 0 and 1.
				final int idx=pi;
				Photo photo=new Photo((PhotoAttachment)att);
				photos.add(photo);
				viewForList.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openPhotoList(idx, v, photos, e, item);
					}
				});
				pi++;
				// A lone photo is aligned to the start of its view instead of using the view's
				// default scale type.
				if(nPhotos==1){
					((ImageView)viewForList).setScaleType(ImageView.ScaleType.FIT_START);
				}
			}
			if(att instanceof AudioAttachment){
				AudioAttachView aav=(AudioAttachView) viewForList;
				aav.playlist=audioPlaylist;
				aav.playlistPos=ai;
				ai++;
			}
			// The last thumb or document view wins. After the loop it gets breakAfter, so the
			// FlowLayout ends its row after that view.
			if(att instanceof ThumbAttachment || att instanceof DocumentAttachment) thumb=viewForList;
			((ViewGroup)item.findViewById(R.id.post_attach_container)).addView(viewForList);
		}
		if(thumb!=null){
			FlowLayout.LayoutParams lp=(FlowLayout.LayoutParams) thumb.getLayoutParams();
			if(lp!=null){
				lp.breakAfter=true;
				thumb.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Type 8 returns before anything is written, so the date line and counters stay as they were
	 * and the listener is not called. In photosMode the date is prefixed with a plural phrase
	 * built from e.postID.
	 */
	protected void updateInfoLine(){
		if(e.type==8) return;
		CharSequence infoHtml="";
		if(showDateAgo){
			if(photosMode){
				infoHtml=new StringBuilder().append(
				Global.langPlural(R.array.photos, e.postID, getResources())).append(", ").append(ta=Global.langDateRelative(e.time_l, getResources())).toString();
			}else{
				infoHtml=ta=Global.langDateRelative(e.time_l, getResources());
			}
		}else{
			infoHtml=e.time;
		}
		// Flag 512 shows the friends-only icon and 1024 the pinned icon, with 512 winning when
		// both are set. The icon is an ImageSpan over a one-character placeholder, appended after
		// a space.
		if(e.flag(512) || e.flag(1024)){
			SpannableStringBuilder bldr=new SpannableStringBuilder(infoHtml);
			Spannable sp=Spannable.Factory.getInstance().newSpannable("F");
			Drawable d=getResources().getDrawable(e.flag(512) ? R.drawable.ic_post_friendsonly : R.drawable.ic_post_pinned);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			sp.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
			bldr.append(" ");
			bldr.append(sp);
			infoHtml=bldr;
		}
		// A nonzero count shows the number with scaled drawable padding and side padding of 15. A
		// zero count clears the text, removes the drawable padding and uses side padding of 20.
		int padContent=Global.scale(15);
		int padEmpty=Global.scale(20);
		if(e.type!=6 && e.type!=7 && e.type!=9){
			if(e.numComments>0){
				((TextView)findViewById(R.id.post_comments)).setText(e.numComments+"");
				((TextView)findViewById(R.id.post_comments)).setCompoundDrawablePadding(Global.scale(10));
				findViewById(R.id.post_comments).setPadding(padContent, 0, padContent, 0);
			}else{
				((TextView)findViewById(R.id.post_comments)).setText("");
				((TextView)findViewById(R.id.post_comments)).setCompoundDrawablePadding(0);
				findViewById(R.id.post_comments).setPadding(padEmpty, 0, padEmpty, 0);
			}
			if(e.numLikes>0){
				((TextView)findViewById(R.id.post_likes)).setText(e.numLikes+"");
				((TextView)findViewById(R.id.post_likes)).setCompoundDrawablePadding(Global.scale(10));
				findViewById(R.id.post_likes).setPadding(padContent, 0, padContent, 0);
			}else{
				((TextView)findViewById(R.id.post_likes)).setText("");
				((TextView)findViewById(R.id.post_likes)).setCompoundDrawablePadding(0);
				findViewById(R.id.post_likes).setPadding(padEmpty, 0, padEmpty, 0);
			}
			if(e.numRetweets>0){
				((TextView)findViewById(R.id.post_reposts)).setText(e.numRetweets+"");
				((TextView)findViewById(R.id.post_reposts)).setCompoundDrawablePadding(Global.scale(10));
				findViewById(R.id.post_reposts).setPadding(padContent, 0, padContent, 0);
			}else{
				((TextView)findViewById(R.id.post_reposts)).setText("");
				((TextView)findViewById(R.id.post_reposts)).setCompoundDrawablePadding(0);
				findViewById(R.id.post_reposts).setPadding(padEmpty, 0, padEmpty, 0);
			}
			// The selected states mirror flag 8 (liked) and flag 4 (reposted).
			findViewById(R.id.post_likes).setSelected(e.flag(8));
			findViewById(R.id.post_reposts).setSelected(e.flag(4));
		}
		((TextView)findViewById(R.id.post_info_view)).setText(infoHtml);
		if(updListener!=null){
			updListener.onInfoUpdate(this, e);
		}
	}
	
	public void setOnInfoUpdateListener(OnInfoUpdateListener l){
		updListener=l;
	}
	
	/**
	 * Rewrites only when the relative text changed. It writes plain text, so any photo-count
	 * prefix or icon span set by updateInfoLine is replaced.
	 */
	public void updateDate(){
		String t=Global.langDateRelative(e.time_l, getResources());
		if(!ta.equals(t)){
		((TextView)findViewById(R.id.post_info_view)).setText(t);
		ta=t;
		}
	}
	public void updateLikes(){
		updateInfoLine();
	}
	

    public interface OnInfoUpdateListener{
    	public void onInfoUpdate(NewsItemView view, NewsEntry e);
    }

	
	/**
	 * Runs only once between removeImages calls. Each view is added only if the layout has it,
	 * except user_photo, which is always expected.
	 */
	public void addToLoader(ImageLoader ldr){
		if(imgRemoved){
			ldr.add((ImageView) findViewById(R.id.user_photo), false, 0);
			if(findViewById(1)!=null)
				ldr.add((ImageView) findViewById(1), true, 0);
			if(findViewById(R.id.video_preview)!=null){
				ldr.add((ImageView) findViewById(R.id.video_preview), false, 0);
			}
			if(findViewById(R.id.ncomm_photo)!=null)
				ldr.add((ImageView) findViewById(R.id.ncomm_photo), false, 0);
			imgRemoved=false;
		}
	}
	

	/**
	 * Shows the loading placeholder for the avatar and comment photo and clears the other bitmaps.
	 * View id 1 is given fixed LinearLayout params at its current size, so it keeps its width and
	 * height while empty.
	 */
	public void removeImages(){
		if(!imgRemoved){
			imgRemoved=true;
			((ImageView)findViewById(R.id.user_photo)).setImageResource(R.drawable.photo_loading);
			if(findViewById(1)!=null){
				View v=findViewById(1);
				v.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth(), v.getHeight()));
				((ImageView)v).setImageBitmap(null);
			}
			if(findViewById(R.id.video_preview)!=null)
				((ImageView)findViewById(R.id.video_preview)).setImageBitmap(null);
			if(findViewById(R.id.ncomm_photo)!=null){
				((ImageView)findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.photo_loading);
			}
		}
	}
	
	/**
	 * For each of the first min(children, photos) children, pairs child i with photo i. It stores
	 * the child's screen rectangle and how far its top sits above the container's parent; for
	 * example, an offset of -30 gives viewClipTop 30.
	 */
	private static void openPhotoList(int index, View view, ArrayList<Photo> photos, NewsEntry e, View container){
		ViewGroup attachContainer=(ViewGroup) container.findViewById(R.id.post_attach_container);
		for(int i=0;i<Math.min(attachContainer.getChildCount(), photos.size());i++){
			View v=attachContainer.getChildAt(i);
			int[] pos=new int[2];
			v.getLocationOnScreen(pos);
			photos.get(i).viewBounds=new Rect(
					pos[0], 
					pos[1], 
					pos[0]+v.getWidth(), 
					pos[1]+v.getHeight()
			);
			int top=ViewUtils.getViewOffset(v, (View)container.getParent()).y;
			photos.get(i).viewClipTop=top<0 ? -top : 0;
		}
		// Entries of type 6, 7 or 9 with a postID above 5 also pass the feed entry to the viewer.
		// The tapped child's bitmap is handed over through the static sharedThumb.
		if(e!=null && (e.type==6 || e.type==7 || e.type==9) && e.postID>5){
			Bundle args=new Bundle();
			Log.i("vk", "INDEX = "+index);
			Drawable d=((ImageView)attachContainer.getChildAt(index)).getDrawable();
			if(d!=null && d instanceof BitmapDrawable){
				PhotoViewerFragment.sharedThumb=((BitmapDrawable)d).getBitmap();
			}
			args.putInt("orientation", view.getResources().getConfiguration().orientation);
			args.putParcelableArrayList("list", photos);
			args.putInt("position", index);
			args.putParcelable("feed_entry", e);
			if(container instanceof NewsItemView && ((NewsItemView)container).photosMode)
				args.putInt("bg_color", 0xff1a1a1a);
			Navigate.to("PhotoViewerFragment", args, (Activity)container.getContext(), true, -1, -1);
		}else{
			Drawable d=((ImageView)attachContainer.getChildAt(index)).getDrawable();
			if(d!=null && d instanceof BitmapDrawable){
				PhotoViewerFragment.sharedThumb=((BitmapDrawable)d).getBitmap();
			}
			Bundle args=new Bundle();
			args.putInt("orientation", view.getResources().getConfiguration().orientation);
			args.putParcelableArrayList("list", photos);
			args.putInt("position", index);
			if(container instanceof NewsItemView && ((NewsItemView)container).photosMode)
				args.putInt("bg_color", 0xff1a1a1a);
			Navigate.to("PhotoViewerFragment", args, (Activity)container.getContext(), true, -1, -1);
		}
	}
	
	/**
	 * Applies the like state and count at once. Only one WallLike request runs at a time; its
	 * owner and post ids are captured so a response arriving after a rebind can be recognised.
	 */
	private void like(boolean liked){
		e.flag(8, liked);
		if(liked)
			e.numLikes++;
		else
			e.numLikes--;
		updateInfoLine();
		if(!liking){
			liking=true;
		final int lOid=e.ownerID;
		final int lPid=e.postID;
		
		new WallLike(liked, e.ownerID, e.postID, false, e.type, "").setCallback(new WallLike.Callback() {
			
			@Override
			public void success(int likes, int retweets, int postID) {
				// Ignore the response if the view has been rebound to another post
				if(e==null || lOid!=e.ownerID || lPid!=e.postID) return;
				// The server's like count overwrites the local one. The repost count is taken only
				// from like requests.
				e.numLikes=likes;
				if(liked)
					e.numRetweets=retweets;
				liking=false;
				// If the user toggled again while waiting, the current state is sent. For example,
				// starting at 5 likes: a like tap gives 6 and sends true, and an unlike tap gives
				// 5 with no request. The response sets the count to 6, the flag is now false, so
				// like(false) brings it to 5 and sends false.
				if(e.flag(8)!=liked){
					// post queues the work on the view's UI thread, where the view updates run.
					post(new Runnable() {
						@Override
						public void run() {
							like(e.flag(8));
						}
					});
				}else{
					post(new Runnable() {
						@Override
						public void run() {
							updateInfoLine();
						}
					});
				}
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				// Reverts the count and flag to the opposite of the value that was sent, then
				// shows an error toast and redraws.
				if(e==null || lOid!=e.ownerID || lPid!=e.postID) return;
				if(liked)
					e.numLikes--;
				else
					e.numLikes++;
				e.flag(8, !liked);
				liking=false;
				post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						updateInfoLine();
					}
				});
			}
		}).exec();
		}
	}
	
}
