package com.pridero.ehome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
