// Stand-in for Google Play services' LocationRequest: how often and until when fixes are wanted.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private long maxWaitTime;
    /** elapsedRealtime after which updates stop; Long.MAX_VALUE means never. */
    private long expirationTime = Long.MAX_VALUE;
    private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() { return new LocationRequest(); }

    public long getInterval() { return interval; }
    /**
     * No range check: the library's setter rejects a negative interval with
     * IllegalArgumentException, while this one stores it.
     */
    public void setInterval(long millis) { interval = millis; }

    public long getFastestInterval() { return fastestInterval; }
    public void setFastestInterval(long millis) { fastestInterval = millis; }

    public long getMaxWaitTime() { return maxWaitTime; }
    public void setMaxWaitTime(long millis) { maxWaitTime = millis; }

    public long getExpirationTime() { return expirationTime; }
    public void setExpirationTime(long elapsedRealtimeMillis) { expirationTime = elapsedRealtimeMillis; }

    public void setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expirationTime = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
    }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
}
