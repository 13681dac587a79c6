// Stand-in for Google Play services: ConnectionResult (the reason a GoogleApiClient failed to connect).
package com.google.android.gms.common;

/** Only passed to OnConnectionFailedListener, which this stand-in never calls. */
public final class ConnectionResult {
}
