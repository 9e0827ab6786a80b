package com.altebex.fingerprintscanner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
