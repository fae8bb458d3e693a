/*
 * Permission name constants; BROADCAST guards both activities' receivers and the chat send
 * broadcast.
 */
package com.selvitro.nova;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.example.permission.MAPS_RECEIVE";
        public static final String BROADCAST = "com.selvitro.nova.permission.BROADCAST";
    }

}
