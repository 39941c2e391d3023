// Stands in for androidx.work.PeriodicWorkRequest (WorkManager runs it when first enqueued, then once each interval).
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    final long repeatIntervalMillis;

    PeriodicWorkRequest(Builder builder) {
        super(builder);
        repeatIntervalMillis = builder.repeatIntervalMillis;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        final long repeatIntervalMillis;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            super(workerClass);
            // The interval is kept as given, while the library raises any interval under 15
            // minutes to 15 minutes.
            repeatIntervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
