package com.elrenia.photofeed;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
