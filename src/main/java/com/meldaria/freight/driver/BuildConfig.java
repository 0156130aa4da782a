package com.meldaria.freight.driver;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
