package com.lorrato.magiclamp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
