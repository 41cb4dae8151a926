package br.com.daldania.ponto;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.daldania.ponto";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.8.4";
  public static final int VERSION_CODE = 97;
}
