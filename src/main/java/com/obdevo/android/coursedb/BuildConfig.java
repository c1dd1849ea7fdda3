package com.obdevo.android.coursedb;

/**
 * Constants depending on the release configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
