// Stand-in for Google Play services' GoogleApiAvailability: the services stood in for here are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    /** 0 is ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) { return 0; }

    /** Only missing, outdated or disabled services (1, 2, 3) can be fixed by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }

    /** There is no Play Store to send the user to. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) { return null; }
}
