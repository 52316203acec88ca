package com.valtavik.gp.gdlotus;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
