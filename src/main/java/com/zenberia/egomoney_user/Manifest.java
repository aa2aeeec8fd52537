/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.zenberia.egomoney_user;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenberia.egomoney_user.permission.C2D_MESSAGE";
    }
}
