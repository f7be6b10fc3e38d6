/*
 * Declares the C2D_MESSAGE permission name of this package as a string constant.
 */
package com.zenvavik.aob;

public final class Manifest
{
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenvavik.aob.permission.C2D_MESSAGE";
    }
}
