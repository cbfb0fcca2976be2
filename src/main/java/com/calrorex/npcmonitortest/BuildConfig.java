package com.calrorex.npcmonitortest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrorex.npcmonitortest.v11";
  public static final String BUILD_TYPE = "commercialRelease";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.0.2-manager22";
  public static final String COMMERCIAL_LAB_AUDIENCE = "";
  public static final String COMMERCIAL_LAB_ORIGIN = "";
  public static final String COMMERCIAL_ORIGIN = "https://commercial-api.example";
  public static final boolean E1_EARLY_RENEWAL_LAB = false;
  public static final boolean E4_ACTIVATION_DIAGNOSTIC = false;
  public static final boolean E4_EARLY_RENEWAL_CAPABILITY = false;
  public static final boolean F9_POINT_CONTINUITY_LAB = false;
  public static final String LICENSE_API_BASE_URL = "";
  public static final boolean MANAGER_LOCAL_ENABLED = true;
  public static final String MANAGER_LOCAL_ORIGIN = "http://127.0.0.1:18763";
  public static final boolean COMMERCIAL_RELEASE = true;
  public static final String COMMERCIAL_AUDIENCE = "https://commercial-api.example";
  public static final String COMMERCIAL_APPROVAL_REFERENCE = "OWNER-AUTOBOSS-V2-FIRST-COMMERCIAL-20261027";
  public static final String COMMERCIAL_KEY_PREFIX = "ABV2-";
  public static final boolean POINT_TEXT_POPUP_EXPERIMENT = true;
  public static final boolean POINT_PASSWORD_V1_EXPERIMENT = true;
  public static final boolean POINT_PASSWORD_V2_EXPERIMENT = true;
  public static final String RESET_API_BASE_URL = "";
}
