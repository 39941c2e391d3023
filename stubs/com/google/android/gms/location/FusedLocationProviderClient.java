// Stand-in for Google Play services' FusedLocationProviderClient: hands each call on to the framework's LocationManager (GPS for high accuracy, else network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Callbacks with live requests, shared by every client as the fused provider is one per device. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String providerFor(int priority) {
        return priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /** The newest fix any provider holds, or null when none has one. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** A fresh fix, or null when the provider gives none in time. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            // The cancellation token is ignored: a new CancellationSignal that nothing cancels is
            // passed instead, whereas Play services stops the request when the token is cancelled.
            locationManager.getCurrentLocation(providerFor(priority), new CancellationSignal(),
                    Runnable::run, source::setResult);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        Looper target = looper != null ? looper : Looper.getMainLooper();
        try {
            // Only priority and interval are used; fastest interval and max wait time are ignored,
            // so fixes are never batched and each arrives alone in its LocationResult.
            locationManager.requestLocationUpdates(providerFor(request.getPriority()), request.getInterval(), 0f, listener, target);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        if (request.getExpirationTime() != Long.MAX_VALUE) {
            long left = request.getExpirationTime() - SystemClock.elapsedRealtime();
            new Handler(target).postDelayed(() -> {
                synchronized (listeners) {
                    if (listeners.get(callback) != listener) return;
                }
                removeLocationUpdates(callback);
            }, Math.max(0, left));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
