package jp.co.galmemex.biz.util.poweruptool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "casioETL10";
  public static final int VERSION_CODE = 511;
  public static final String VERSION_NAME = "511";
}
