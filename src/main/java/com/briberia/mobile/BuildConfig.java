package com.briberia.mobile;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.briberia.tablic";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "tablic";
	public static final int VERSION_CODE = 73;
	public static final String VERSION_NAME = "53.0";

	public static final String CLIENT_TYPE = "TABLIC";
	public static final String BASE_URL = "https://www.games-host.example/mobile/tablic40/";

	public static final String PREFS_NAME = "tablic_masters";
}
