package com.veldavia.sinkirupang.p1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
