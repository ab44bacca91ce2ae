package com.samsung.samsungupick;

/**
 * Permission names declared by this app.
 */

public final class Manifest {

    /**
     * Holds the app's own permission name so code can refer to it as a constant.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "com.samsung.samsungupick.permission.C2D_MESSAGE";
    }
}
