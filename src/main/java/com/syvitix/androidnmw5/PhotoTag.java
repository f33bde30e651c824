/*
 * Plain holder for one photo tag: a box from (x1,y1) to (x2,y2), a user id and name, and the tag's
 * own id.
 */
package com.syvitix.androidnmw5;

public class PhotoTag {
	public double x1, y1, x2, y2;
	public int userID;
	public String userName;
	public int id;
}
