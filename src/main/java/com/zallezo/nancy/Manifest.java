/*
 * Declares the app's cloud-to-device message permission name as a constant.
 */
package com.zallezo.nancy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zallezo.nancy.permission.C2D_MESSAGE";
    }
}
