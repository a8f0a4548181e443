/*
 * Exposes the C2D_MESSAGE permission name as a nested compile-time string constant.
 */
package com.brideno.ChristophDelpBasicTechniques;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brideno.SampleTutorBasicTechniques.permission.C2D_MESSAGE";
    }
}
