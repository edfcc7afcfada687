package com.cyrolio.myStyleDiary;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
