/*
 * Holds the permission name that guards receipt of MiPush messages.
 */
package com.melletec;

public final class Manifest { 
    public static final class permission { 
        public static final String MIPUSH_RECEIVE="com.melletec.permission.MIPUSH_RECEIVE";
    } 
}
