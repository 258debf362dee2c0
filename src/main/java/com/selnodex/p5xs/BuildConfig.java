package com.selnodex.p5xs;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
