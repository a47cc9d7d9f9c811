package com.elrenia.photofeed;

public final class Manifest { 
    /**
     * Permission name is the package name followed by ".permission.C2D_MESSAGE".
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.elrenia.photofeed.permission.C2D_MESSAGE";
    }
}
