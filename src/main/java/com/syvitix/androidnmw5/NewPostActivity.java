package com.syvitix.androidnmw5;

import android.app.Activity;

/**
 * Placeholder so its callers compile; the issue "Posts" writes the screen.
 */
public class NewPostActivity extends Activity {
}
