package com.dorvalor.KillerTomatoes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
