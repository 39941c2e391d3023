// Stand-in for Firebase Performance's Trace: measures its duration and logs it.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startedAt = -1;

    public Trace(String name) { this.name = name; }

    public void start() { startedAt = SystemClock.elapsedRealtime(); }

    /** Only the first stop of a started trace counts. */
    public void stop() {
        if (startedAt < 0) return;
        Log.d("FirebasePerformance", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
        startedAt = -1;
    }
}
