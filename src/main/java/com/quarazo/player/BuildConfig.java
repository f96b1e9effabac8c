package com.quarazo.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quarazo.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "0.12.1";
    public static final String API_BASE_URL = "https://api.display-service.example";
}
