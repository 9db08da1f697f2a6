/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.belromex.newss;

public final class Manifest {
    public static final class permission {

        /**
         * Constant Value: "com.belromex.newss.permission.JPUSH_MESSAGE"
         */
        public static final String JPUSH_MESSAGE = "com.belromex.newss.permission.JPUSH_MESSAGE";
    }
}
