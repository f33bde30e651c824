/*
 * Subclass of PhotosGet that only swaps the method to photos.getUserPhotos and sends uid. Paging
 * and parsing are inherited.
 */
package com.syvitix.androidnmw5.api;

/**
 * Loads one page of the photos a user is tagged in (the album the app shows with id -9000), in
 * PhotosGet's reply shape and Callback.
 */
public class PhotosGetUserPhotos extends PhotosGet {
	public PhotosGetUserPhotos(int uid, int offset, int count){
		super("photos.getUserPhotos", offset, count);
		param("uid", uid);
	}
}
