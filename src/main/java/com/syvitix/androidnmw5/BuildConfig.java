package com.syvitix.androidnmw5;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
