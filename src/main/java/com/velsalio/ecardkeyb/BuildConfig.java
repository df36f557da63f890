package com.velsalio.ecardkeyb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
