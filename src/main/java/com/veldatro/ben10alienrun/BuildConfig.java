package com.veldatro.ben10alienrun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
