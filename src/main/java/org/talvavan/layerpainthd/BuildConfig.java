package org.talvavan.layerpainthd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
