/*
 * Holds the package-scoped permission names as string constants, for code to reference by name.
 */
package com.veldavia.sinkirupang.p1;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.veldavia.sinkirupang.p1.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.veldavia.sinkirupang.p1.permission.MAPS_RECEIVE";
    } 
}
