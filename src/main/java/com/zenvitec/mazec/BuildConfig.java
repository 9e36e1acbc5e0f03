package com.zenvitec.mazec;

public final class BuildConfig {

  public static final String STORE_SERVER_HOST = "https://store.example/";

  public static final String CDN_SERVER_HOST = "https://cdn.example/";

  public static final boolean GLOBAL_MODE = true;

  public static final boolean DEVELOP_MODE = false;

  public static final boolean SHOW_TESTMENU = false;

  public static final BuildOption.DeviceName DEVICE_NAME = BuildOption.DeviceName.NONE;

  public static final BuildOption.DeviceVendor DEVICE_VENDOR = BuildOption.DeviceVendor.NONE;

  public static final BuildOption.ProductType PRODUCT_TYPE = BuildOption.ProductType.PREMIUM;

  public static final boolean SUPPORT_IN_APP_BILLING = true;

  public static final boolean SUPPORT_MULTI_LANGUAGE = true;

  public static final String VERSION_NAME = "2.0.0";

  public static final int VERSION_CODE = 18;

  public static final String PRODUCT_VERSION_NAME = VERSION_NAME;

  public static final int PRODUCT_VERSION_CODE = VERSION_CODE;

  public static final String FLAVOR = "en";

  public static final boolean EXPIRE_BY_PERIOD = false;

  public static final int EXPIRE_DAYS = 0;

  public static final boolean EXPIRE_BY_DATE = false;

  public static final String EXPIRE_DATE_STR = "";

  public static final String EXPIRE_DATE_FORMAT = "";

  public static final boolean JAPANESE_AVAILABLE = false;

  public static final boolean ENGLISH_AVAILABLE = true;

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zenvitec.mazecen";

  public static final String APP_ID = "com.zenvitec.mazecen";

  public static final String APP_ID_PRODUCT = "com.zenvitec.mazecen";

  public static final String APP_ID_TRIAL = "";

  public static final String APP_ID_BETA = "";

  public static final String APP_ID_7NOTES = "com.velrelor.sevennotesproducten";

  public static final String PRODUCT_NAME = "Android-Mazec-E-P";

  public static final String HELP_URI = "https://help.example/en/android/manual/";
}
