package com.pelrafen.an3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.rvigroup.rvi_integrator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rvi";
  public static final String VCS_IDS = "197e7bb";
  public static final String VCS_IDN = "4352";
  public static final String VCS_BRANCH = "master";
  public static final String BUILD_TIME =  "2022-08-18T12:14Z";
  public static final int VERSION_CODE = 43520818;
  public static final String VERSION_NAME = "3.6.5(20)";
  public static final boolean feature_cloud = false;
  public static final boolean feature_intellect_plan = true;
  public static final boolean feature_playmarket = true;
  public static final String previus_app_id = "ru.rvigroup.rvi_integrator";
  public static final String[] SERVER_NAME_AXXONNEXT = new String[] {
  "RVI INTEGRATOR"};
  public static final String[] SERVER_NAME_INTELLECT = new String[] {
  "RVI Integrator"};
}
