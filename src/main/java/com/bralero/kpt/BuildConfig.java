package com.bralero.kpt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
