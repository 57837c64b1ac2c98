package com.sohu.t.dante;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
