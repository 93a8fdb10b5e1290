package com.galvorio.atomic.ereader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
