package net.ixroto.qualitystore;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
