package com.syvitix.androidnmw5.fragments;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A conversation; activeInstance is the one on screen.
 */
public class ChatFragment extends SherlockFragment {
	public static ChatFragment activeInstance;

	public void hideEmojiPopup() {
	}
}
