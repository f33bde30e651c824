/*
 * Renders one row of a conversation list: avatar, name, time, an optional small second picture, an
 * unread highlight and a one- or two-line preview of the last message. setData stores the entry,
 * formats the time and direction label, builds the preview through updateText and sets the
 * accessibility text. updateText depends on getWidth, so onLayout repeats setData whenever the
 * bounds change. onDraw reads entry, time, textLayout and textIsAttach without null checks, so
 * setData must run before the first draw. Bitmaps arrive later through setBitmap, and each one
 * triggers a redraw.
 */
package com.syvitix.androidnmw5.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.AudioAttachment;
import com.syvitix.androidnmw5.DialogEntry;
import com.syvitix.androidnmw5.DocumentAttachment;
import com.syvitix.androidnmw5.GeoAttachment;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.PhotoAttachment;
import com.syvitix.androidnmw5.PostAttachment;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VideoAttachment;

import java.util.ArrayList;
import java.util.List;

public class DialogEntryView extends View {
	private Paint titlePaint;
	private DialogEntry entry;
	private CharSequence text;
	private String time;
	/**
	 * Laid out either as one ellipsized line or as at most two lines, depending on whether
	 * updateText reserved an offset or icon space.
	 */
	private Layout textLayout;
	private Bitmap photo;
	private Paint textPaint;
	private Paint clearPaint;
	private Paint overPaint;
	private Paint timePaint;
	/**
	 * Small picture drawn beside the preview, but only when onDraw computes a nonzero offset.
	 */
	private Bitmap photo2;
	private Drawable attachIcon;
	private Paint onlinePaint;
	private Paint unreadPaint;
	private String dir;
	private boolean search;
	private Paint dirPaint;
	private boolean isAccelerated = false;
	/**
	 * True when the preview is a generated attachment or forward label rather than message text;
	 * onDraw then draws it in blue.
	 */
	private boolean textIsAttach = false;
	private Bitmap placeholder;
	public DialogEntryView(Context context) {
		super(context);
		isAccelerated = Global.isHardwareAccelerated(this);
		
		titlePaint=new Paint();
		titlePaint.setTextSize(Global.scale(17));
		titlePaint.setAntiAlias(true);
		titlePaint.setColor(0xFF000000);
		
		textPaint=new Paint();
		textPaint.setTypeface(Global.regFont);
		textPaint.setTextSize(Global.scale(15));
		textPaint.setColor(0xFF888888);
		textPaint.setAntiAlias(true);
		
		clearPaint=new Paint();
		// The xfermodes are set only when the view is hardware accelerated, which is checked once
		// here; otherwise these paints draw with the normal source-over mode.
		if(isAccelerated){
			clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		}
		clearPaint.setColor(0xFF000000);
		clearPaint.setAntiAlias(true);
		
		overPaint=new Paint();
		if(isAccelerated){
			overPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
		}
		overPaint.setFilterBitmap(true);
		
		timePaint=new Paint();
		timePaint.setColor(0xFFA2A2A2);
		timePaint.setTextSize(Global.scale(13));
		timePaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		timePaint.setAntiAlias(true);
		
		placeholder=Global.getResBitmap(getResources(), R.drawable.user_placeholder);
		
		onlinePaint=new Paint();
		onlinePaint.setColor(0xFF3F9FE0);
		onlinePaint.setAntiAlias(true);
		onlinePaint.setTextSize(Global.scale(12));
		
		unreadPaint=new Paint();
		unreadPaint.setColor(0x218FA9C7);
		unreadPaint.setAntiAlias(true);
	}
	
	public void setData(DialogEntry e, boolean s){
		// A change of search mode requests a new layout pass; a repeated call with the same mode
		// only redraws.
		if(search!=s)
			requestLayout();
		entry=e;
		search=s;
		time=Global.langDateShort(e.lastMessage.time);
		// With no icon, updateText reserves no icon width.
		attachIcon=null;
		
		if(search){
			// The direction label is set only in search mode; otherwise it keeps its previous
			// value.
			dir=getResources().getString(e.lastMessage.out ? R.string.msg_out : R.string.msg_in);
		}
		
		updateText();
		
		invalidate();
		
		// The format depends on the uid threshold. The text comes from updateText; if that
		// returned early, the previous text is used, which is null on the first call.
		if(e.profile.uid>2000000000)
			setContentDescription(getResources().getString(R.string.notification_in_chat_summary, e.profile.fullName)+" ("+Global.langDate(getResources(), e.lastMessage.time)+"): "+text);
		else
			setContentDescription(e.profile.fullName+" ("+Global.langDate(getResources(), e.lastMessage.time)+"): "+text);
	}
	
	@Override
	public void onMeasure(int wms, int hms) {
		// Height is always 76 scaled, and width is the spec size whatever its mode.
		setMeasuredDimension(MeasureSpec.getSize(wms), Global.scale(76));
	}
	/**
	 * Slot 0 holds the avatar, and any other value sets the secondary picture.
	 */
	public void setBitmap(Bitmap b, int n){
		if(n==0){
			photo=b;
		}else{
			photo2=b;
		}
		invalidate();
	}
	public void updateText(){
		// Room to the left of the preview for photo2: 45 scaled when the message is outgoing and
		// unread, 40 when it is outgoing and read or the uid is above the threshold, and 0
		// otherwise.
		int offset=(entry.lastMessage.out || entry.profile.uid>2000000000) ? Global.scale((entry.lastMessage.out && !entry.lastMessage.readState) ? 45 : 40) : 0;
		// Preview width is the view width minus 83 scaled (13 margin, 60 avatar, 10 gap), minus
		// the icon and the offset. For example, width 480 at scale 1 with an outgoing read message
		// gives 480-83-40=357.
		int tfw=getWidth()-Global.scale(13+60+10)-(attachIcon!=null?(attachIcon.getIntrinsicWidth()+Global.scale(5)):0)-offset;
		// Before the first layout the width is 0, so tfw is negative and the method returns,
		// keeping the old text. onLayout calls it again once a width exists.
		if(tfw<0) return;
		CharSequence dtext=entry.lastMessage.displayableText;
		if(dtext==null) return;
		// Service messages whose text starts with "%act" get an empty preview, so they fall
		// through to the attachment label below.
		if(entry.lastMessage.isServiceMessage && entry.lastMessage.text.startsWith("%act")){
			dtext="";
		}
		// Only the first attachment's type chooses the label. Types not listed here, or a message
		// with neither attachments nor forwards, leave the preview empty but still set
		// textIsAttach.
		if(dtext.length()==0){
			if(entry.lastMessage.attachments.size()>0){
				Attachment att=entry.lastMessage.attachments.get(0);
				if(att instanceof PhotoAttachment){
					dtext=getResources().getString(R.string.photo);
				}else if(att instanceof VideoAttachment){
					dtext=getResources().getString(R.string.video);
				}else if(att instanceof AudioAttachment){
					dtext=getResources().getString(R.string.audio);
				}else if(att instanceof DocumentAttachment){
					dtext=getResources().getString(R.string.doc);
				}else if(att instanceof PostAttachment){
					dtext=getResources().getString(R.string.attach_wall_post);
				}else if(att instanceof GeoAttachment){
					dtext=getResources().getString(R.string.place);
				}
			}else if(entry.lastMessage.fwdMessages!=null && entry.lastMessage.fwdMessages.size()>0){
				dtext=Global.langPlural(R.array.num_attach_fwd_message, entry.lastMessage.fwdMessages.size(), getResources());
			}
			textIsAttach=true;
		}else{
			textIsAttach=false;
		}
		// Single-line mode is used when an offset or icon takes space: newlines become spaces,
		// then the text is ellipsized to tfw. Replacing one character with one keeps the loop
		// index valid.
		if(offset>0 || attachIcon!=null){
			SpannableStringBuilder b=new SpannableStringBuilder(dtext);
			for(int i=0;i<b.length();i++){
				if(b.charAt(i)=='\n')
					b.replace(i, i+1, " ");
			}
			dtext=b;

			text=TextUtils.ellipsize(dtext, new TextPaint(textPaint), tfw, TextUtils.TruncateAt.END);
			if(text instanceof Spannable){
				// URL spans are stripped so links in the preview lose their link styling.
				Object[] spans=((Spannable)text).getSpans(0, text.length()-1, URLSpan.class);
				for(Object s:spans)
					((Spannable)text).removeSpan(s);
			}
			// The layout gets the full view width, but the text is already cut to tfw, so it stays
			// on one line.
			textLayout=new StaticLayout(text, new TextPaint(textPaint), getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
		}else{
			SpannableStringBuilder builder=new SpannableStringBuilder();
			builder.append(dtext);
			Object[] spans=builder.getSpans(0, builder.length()-1, URLSpan.class);
			for(Object s:spans)
				builder.removeSpan(s);
			text=builder;
			textLayout=new StaticLayout(text, new TextPaint(textPaint), tfw, Alignment.ALIGN_NORMAL, 1, 0, false);
			// Keep at most two lines, ellipsizing the second one
			SpannableStringBuilder doubleLineBuilder=new SpannableStringBuilder();
			for(int i=0; i<Math.min(2, textLayout.getLineCount()); i++){
				// subSequence keeps spans such as ImageSpans inside each copied line.
				CharSequence subs=builder.subSequence(textLayout.getLineStart(i), textLayout.getLineEnd(i));
				if(i==1)
					subs=TextUtils.ellipsize(subs, new TextPaint(textPaint), tfw-Global.scale(12), TextUtils.TruncateAt.END);

				doubleLineBuilder.append(subs);
			}
			textLayout=new StaticLayout(doubleLineBuilder, new TextPaint(textPaint), tfw, Alignment.ALIGN_NORMAL, 1, 0, false);
			
		}
	}
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// entry is null until setData first runs, so an early layout is skipped.
		if(changed && entry!=null){
			// setData runs updateText and sets the accessibility text from its result
			setData(entry, search);
		}
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onDraw(Canvas c) {
		c.save();
		// Right edge of the name clip: the width minus the time text width, an 18-scaled gap, and
		// 10 more for the online dot when it will be drawn.
		int maxTextW=getWidth()-(int)timePaint.measureText(time)-Global.scale(10)-Global.scale(8)-(entry.profile.online>0 && entry.profile.uid<2000000000 ? Global.scale(10):0);
		c.clipRect(new Rect(0, 0, maxTextW, getHeight()));
		c.drawText(entry.profile.fullName, Global.scale(13+60+5), titlePaint.descent()-titlePaint.ascent()+Global.scale(5), titlePaint);
		c.restore();
		// The shared paint's color is changed here and copied into the layout's own paint below,
		// because updateText gave each StaticLayout a separate TextPaint.
		textPaint.setColor(textIsAttach ? 0xFF4E75A4 : 0x77000000);
		c.save();
		boolean hasImages=false;
		if(text instanceof Spannable && ((Spannable)text).getSpans(0, text.length(), ImageSpan.class).length>0){
			hasImages=true;
		}
		int offset=0;
		// Uses the same rule as updateText, so the drawn offset matches the width that was
		// reserved.
		if(entry.lastMessage.out || entry.profile.uid>2000000000)
			offset=Global.scale((entry.lastMessage.out && !entry.lastMessage.readState) ? 45 : 40);
		// For an unread outgoing message, only the preview band from y 35 to 68 scaled right of
		// the avatar is tinted. For an unread incoming message, the whole row is tinted.
		if(!entry.lastMessage.readState){
			if(entry.lastMessage.out){
				c.drawRect(new RectF(offset-Global.scale(7)+Global.scale(13+60+5), Global.scale(35), getWidth()-Global.scale(5), Global.scale(35)+Global.scale(33)), unreadPaint);
			}else{
				c.drawRect(new Rect(0, 0, c.getWidth(), c.getHeight()), unreadPaint);
			}
		}
		if(offset>0 || attachIcon!=null){
			// In single-line mode the preview starts after the icon and offset, one line-height
			// below the name plus 6. In two-line mode it starts at x 78 and sits 5 higher.
			c.translate(Global.scale(13+60+5)+(attachIcon!=null?(attachIcon.getIntrinsicWidth()+Global.scale(5)):0)+offset, titlePaint.descent()-titlePaint.ascent()+(textLayout.getHeight()/textLayout.getLineCount())+Global.scale(6));
		}else{
			c.translate(Global.scale(13+60+5), titlePaint.descent()-titlePaint.ascent()+(textLayout.getHeight()/textLayout.getLineCount()*1f)-Global.scale(5));
		}
		
		textLayout.getPaint().set(textPaint);
		textLayout.draw(c);
		c.restore();
		// photo2 is drawn as a 33×33 scaled square at (78, 35), matching the reserved offset.
		if(offset>0 && photo2!=null)
			c.drawBitmap(photo2, null, new Rect(Global.scale(13+60+5), Global.scale(35), Global.scale(13+60+5)+Global.scale(33), Global.scale(35)+Global.scale(33)), null);
		timePaint.setColor(0x55000000);
		Rect tbounds=new Rect();
		timePaint.getTextBounds(time, 0, time.length(), tbounds);
		// The time is right-aligned 10 scaled from the edge using its measured bounds.
		c.drawText(time, getWidth()-tbounds.width()-Global.scale(10), timePaint.descent()-timePaint.ascent()+Global.scale(8), timePaint);
		// Converts the clip edge into the width available to the name, which starts at x 78
		// scaled.
		maxTextW-=Global.scale(13+60+5);
		if(entry.profile.online>0 && entry.profile.uid < 2000000000){
			titlePaint.getTextBounds(entry.profile.fullName, 0, entry.profile.fullName.length(), tbounds);
			Log.d("vk", "text="+entry.profile.fullName+", w="+tbounds.width()+", maxw="+maxTextW);
			// The dot sits 10 scaled past the end of the name, or past the clip edge if the name
			// is clipped.
			c.drawCircle(Math.min(tbounds.width(), maxTextW)+Global.scale(13+60+5+10), Global.scale(18), Global.scale(3), onlinePaint);
		}
		// The avatar is drawn last, using the placeholder until setBitmap supplies one. With
		// DST_OVER active, it is composited beneath pixels already drawn.
		c.drawBitmap(photo!=null ? photo : placeholder, null, new Rect(Global.scale(8), Global.scale(8), Global.scale(8+60), Global.scale(8+60)), overPaint);
	}
	
	/**
	 * Splits a string into inclusive [start, end] character ranges that fit a pixel width,
	 * optionally limited to maxLines with room kept for trailing ellipsis strings.
	 */
	private static class LineBreaker {
	    // Specifies if an ellipsis is required
	    private boolean mRequiredEllipsis = false;

	    // Start and end positions of each line in input text
	    private ArrayList<int[]> mLines;

	    private float mLengthEllipsis;
	    private float mLengthEllipsisMore;
	    private float mLengthLastLine;

	    public LineBreaker() {
	        mLines = new ArrayList<int[]>();
	    }

	    /***
	     * [1] breakText()
	     * [2] getLines()
	     * [3] getRequiredEllipsis()
	     * [4] getLengthLastEllipsizedLinePlusEllipsis(mTextPaint)
	     */

	    public int breakText(String input, int maxWidth, TextPaint tp){
	        // maxLines -1 never equals the line count, so the number of lines is unlimited and
	        // nothing is reserved for ellipses.
	        return breakText(input, null, null, -1, maxWidth, tp);
	    }

	    public int breakText(String input, String ellipsis, String ellipsisMore, int maxLines, int maxWidth, TextPaint tp) {
	        mLines.clear();
	        mRequiredEllipsis = false;
	        mLengthLastLine = 0;
	        mLengthEllipsis = 0;
	        mLengthEllipsisMore = 0;

	        // Unbounded width: the whole input is a single line
	        if(maxWidth == -1) {
	            mLines.add(new int[] {0, input.length()});
	            // The measured width is rounded to the nearest pixel.
	            return (int) (tp.measureText(input) + 0.5f);
	        }

	        if(ellipsis != null)
	            mLengthEllipsis = tp.measureText(ellipsis);
	        if(ellipsisMore != null)
	            mLengthEllipsisMore = tp.measureText(ellipsisMore);

	        // -1 marks that no line has started; the next character opens one.
	        int posStartThisLine = -1;
	        float lengthThisLine = 0;
	        boolean newLineRequired;
	        float widthOfChar;
	        boolean breakWords = true;

	        for(int pos = 0; pos < input.length(); ++pos) {
	            if(posStartThisLine == -1) {
	                posStartThisLine = pos;
	            }

	            // Reaching the line limit with characters left sets the ellipsis flag and stops.
	            if(mLines.size() == maxLines) {
	                mRequiredEllipsis = true;
	                break;
	            }

	            // Get width of the current character
	            widthOfChar = tp.measureText(input.charAt(pos)+"");

	            // Reset flag
	            newLineRequired = false;

	            // Is this an explicit line-break
	            if(input.charAt(pos) == '\n') {
	                newLineRequired = true;
	                // The end index is pos-1, so the newline is excluded; an empty line gives an
	                // end one before its start.
	                mLines.add(new int[] {posStartThisLine, pos - 1});
	            }
	            else {
	               
	                // If the current length of this line + width of the character greater/equals to max-width allows, 
	                if(lengthThisLine + widthOfChar >= maxWidth) {

	                    // Perform line breaking if we're permitted to
	                    newLineRequired = true;
	                    // When a non-space character overflows and word breaking is on, the scan
	                    // goes back to the nearest space, which ends the line inclusively. If no
	                    // space exists back to index 0, the method returns 0.
	                    if(input.charAt(pos) != ' ' && breakWords) {
	                        do {
	                            if(input.charAt(pos) == ' ')
	                                break;
	                        } while(--pos >= 0);

	                        if(pos < 0) {
	                            return 0;
	                        }
	                    } else{
	                        // Stepping back one ends the line before this character; the loop's
	                        // ++pos then re-examines it as the first character of the next line.
	                        pos--;
	                    }

	                    mLines.add(new int[] {posStartThisLine, pos});
	                }
	            }

	            // Start a new line
	            if(newLineRequired) {
	                posStartThisLine = -1;
	                lengthThisLine = 0;

	                // On the last allowed line, reserve room for the ellipses
	                if(mLines.size() == (maxLines-1)) {
	                    // Once maxLines-1 lines exist, the width shrinks by both ellipsis widths
	                    // and word breaking is turned off, so the last line breaks at characters.
	                    // For example, with maxLines 3 this happens after line two.
	                    maxWidth -= mLengthEllipsis+mLengthEllipsisMore;
	                    breakWords = false;
	                }
	            }
	            // If it's NOT a line-break
	            else {
	                lengthThisLine += widthOfChar;
	                
	                // The final character closes the line still in progress.
	                if(pos == input.length()-1) {
	                    mLines.add(new int[] {posStartThisLine, pos});
	                }
	            }
	        }

	        if(mRequiredEllipsis) {
	            // Set length of last line based on current paint
	            int[] pairLast = mLines.get(mLines.size()-1);
	            // The end index is inclusive, hence +1 for substring.
	            mLengthLastLine = tp.measureText(input.substring(pairLast[0], pairLast[1]+1));
	        }

	        // Returns 0 with no lines, the whole input width with one line, and otherwise the
	        // possibly reduced maxWidth.
	        if(mLines.size() == 0) {
	            return 0;
	        }
	        else if(mLines.size() == 1) {
	            return (int) (tp.measureText(input) + 0.5f);
	        }

	        return maxWidth;
	    }

	    public boolean getRequiredEllipsis() {
	        return mRequiredEllipsis;
	    }

	    /**
	     * Returns the internal list, which the next breakText call clears.
	     */
	    public List<int[]> getLines() {
	        return mLines;
	    }

	    public float getLengthLastEllipsizedLine() {
	        return mLengthLastLine;
	    }

	    public float getLengthLastEllipsizedLinePlusEllipsis() {
	        return mLengthLastLine+mLengthEllipsis;
	    }

	    public float getLengthEllipsis() {
	        return mLengthEllipsis;
	    }

	    public float getLengthEllipsisMore() {
	        return mLengthEllipsisMore;
	    }
	}
}
