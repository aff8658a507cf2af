package eu.dalmeto.findmygirl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
