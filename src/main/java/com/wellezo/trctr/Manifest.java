/*
 * Holds the app's custom maps receive permission name as a constant.
 */
package com.wellezo.trctr;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.wellezo.trctr.permission.MAPS_RECEIVE";
    }
}
