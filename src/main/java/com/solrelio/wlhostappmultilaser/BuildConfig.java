package com.solrelio.wlhostappmultilaser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solrelio.wlhostappmultilaser";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Multilaser";
  public static final int VERSION_CODE = 2120110;
  public static final String VERSION_NAME = "1.0.10";
  public static final boolean hasClientKeyboard = true;
  public static final String FlavorJVC = "JVC";
  public static final String FlavorAbalta = "Abalta";
  public static final String FlavorKenwood = "Kenwood";
  public static final String FlavorMultilaser = "Multilaser";
}
