/*
 * Interface for an attachment shown as a thumbnail: it reports width, height, ratio and an image
 * URL, and accepts a view size and a padding flag.
 */
package com.syvitix.androidnmw5;

public interface ThumbAttachment{
	public int getWidth();
	public int getWidth(char action);
	public int getHeight();
	
	public String getThumbURL();
	
	public void setViewSize(float width, float height, boolean hasExtend, boolean extend);
	
	public float getRatio();
	
	public void setPaddingAfter(boolean paddingAfter);
}
