/*
 * Keeps a synchronized map from package name to an expiry time in epoch milliseconds, set ten
 * minutes ahead on each add.
 */
package com.galvovio.navmobile.managers

import java.util.Calendar
import java.util.HashMap

class PackageManager {
    private val allowedPackages = HashMap<String, String>();

    @Synchronized fun addAllowedPackage(p: String)
    {
        if(allowedPackages.containsKey(p)) allowedPackages.remove(p);
        val calender = Calendar.getInstance();
        // 600000 ms is ten minutes. Adding an existing name replaces its time.
        allowedPackages.put(p, (calender.timeInMillis + 600000).toString());
    }

    @Synchronized fun removeAllowedPackage(p: String)
    {
        if(allowedPackages.containsKey(p)) allowedPackages.remove(p);
    }

    @Synchronized fun existsAllowedPackage(p: String): Boolean
    {
        return allowedPackages.containsKey(p)
    }

    @Synchronized fun getAllowedPackage(p: String): Long
    {
        // Unknown names return 0.
        return if(allowedPackages.containsKey(p)) {
            allowedPackages.get(p)!!.toLong();
        } else {
            0;
        }
    }
}
