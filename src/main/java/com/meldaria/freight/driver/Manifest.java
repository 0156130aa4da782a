/*
 * Holds the push-message permission name as a string constant.
 */
package com.meldaria.freight.driver;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lzz.asfp.permission.JPUSH_MESSAGE";
    }
}
