/*
 * Exposes the app's GCM C2D_MESSAGE permission name as a compile-time constant.
 */
package com.cytafen.kongressapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cytafen.kongressapp.permission.C2D_MESSAGE";
    }
}
