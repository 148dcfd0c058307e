package com.tellatra.policelight;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
