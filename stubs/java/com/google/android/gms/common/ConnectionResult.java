/*
 * Stand-in for Play services' ConnectionResult, which no registry here serves: only SUCCESS.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
