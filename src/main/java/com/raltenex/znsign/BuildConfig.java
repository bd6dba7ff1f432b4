package com.raltenex.znsign;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
