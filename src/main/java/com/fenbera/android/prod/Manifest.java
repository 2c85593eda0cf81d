/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.fenbera.android.prod;

public final class Manifest {
    public static final class permission {
        /**
         * The value is prefixed with this class's package name.
         */
        public static final String C2D_MESSAGE="com.fenbera.android.prod.permission.C2D_MESSAGE";
    }
}
