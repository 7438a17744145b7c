package com.melletec.lib;

/**
 * Side drawer of an earlier version; only MainTabActivity's unused field names it.
 */
public class SimpleSideDrawer {
}
