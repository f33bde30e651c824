/*
 * Subclass of PhotosGet that only swaps the method to photos.getAll and adds owner_id. Paging and
 * parsing are inherited.
 */
package com.syvitix.androidnmw5.api;

/**
 * Loads one page of all the photos of a user, or of a community when oid is negative, in
 * PhotosGet's reply shape and Callback.
 */
public class PhotosGetAll extends PhotosGet {
	public PhotosGetAll(int oid, int offset, int count){
		super("photos.getAll", offset, count);
		param("owner_id", oid);
	}
}
