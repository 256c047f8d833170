package com.ixrino.mail.reader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
