package com.fenlatix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
