package com.elrofen.coiai;

public final class BuildConfig {
    public static final boolean DEBUG =
            Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zaldalor.cwfyb.call";
    public static final String BUILD_TYPE = "profile";
    public static final String FLAVOR = "china";
    public static final int VERSION_CODE = 10892;
    public static final String VERSION_NAME = "2.7.72";
    public static final String COIAI_BUILD_STAMP = "2.7.72-8892";
}
