// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
// only the result code the app compares against. The stand-in services always connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
