// Stands in for androidx.work.Worker (and ListenableWorker.Result): WorkManager calls doWork on its background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context appContext;
    private final WorkerParameters workerParams;

    public Worker(Context context, WorkerParameters workerParams) {
        this.appContext = context;
        this.workerParams = workerParams;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    /**
     * Only success and failure exist here; the library also has retry and results that carry
     * output Data.
     */
    public abstract static class Result {
        Result() {}

        public static Result success() {
            return new Success();
        }

        public static Result failure() {
            return new Failure();
        }

        static final class Success extends Result {
            @Override
            public String toString() {
                return "Success";
            }
        }

        static final class Failure extends Result {
            @Override
            public String toString() {
                return "Failure";
            }
        }
    }
}
