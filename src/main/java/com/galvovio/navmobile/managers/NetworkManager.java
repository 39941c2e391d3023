/*
 * Reports whether the device has a connected network and whether that network is roaming. Each
 * check asks the system's ConnectivityManager again for the active network and answers false when
 * there is none.
 */
package com.galvovio.navmobile.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvovio.navmobile.NAVmobileApplication;

/** Network state from the system's ConnectivityManager. */
public class NetworkManager {

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) NAVmobileApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is handled like having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isNetworkRoaming() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isRoaming();
    }
}
