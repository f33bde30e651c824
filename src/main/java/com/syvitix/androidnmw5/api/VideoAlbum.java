/*
 * Plain holder for one video album's numeric id and title.
 */
package com.syvitix.androidnmw5.api;

public class VideoAlbum {
    public int id;
    public String title;
}
