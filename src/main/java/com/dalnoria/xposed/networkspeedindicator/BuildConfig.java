package com.dalnoria.xposed.networkspeedindicator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
