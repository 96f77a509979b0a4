package com.ixroza.armor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
