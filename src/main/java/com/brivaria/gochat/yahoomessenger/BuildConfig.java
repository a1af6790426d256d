package com.brivaria.gochat.yahoomessenger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
