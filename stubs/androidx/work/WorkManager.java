// Stands in for androidx.work.WorkManager: runs each request's Worker(Context, WorkerParameters).doWork on a background thread once its network constraint holds; unique work kept/replaced as asked; periodic work runs again each interval, timed on the main looper's clock.
package androidx.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    /** Requests waiting for a network connection. */
    private final List<WorkRequest> waiting = new ArrayList<>();
    /** Unique work name -> the request now holding the name. */
    private final Map<String, WorkRequest> unique = new HashMap<>();
    /** Times periodic work (each request is its own token). */
    private final Handler timer = new Handler(Looper.getMainLooper());

    private WorkManager(Context appContext) {
        this.appContext = appContext;
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runWaiting();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /** One instance per application (a new application context, e.g. in a new test, gets a new one). */
    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.executor.shutdown(); // queued work still runs
            }
            instance = new WorkManager(appContext);
        }
        return instance;
    }

    public synchronized void enqueue(WorkRequest request) {
        schedule(request);
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        WorkRequest existing = unique.get(uniqueWorkName);
        if (policy == ExistingWorkPolicy.KEEP && existing != null && !existing.finished) {
            return;
        }
        replace(uniqueWorkName, existing, request);
    }

    /** KEEP and UPDATE leave the enqueued periodic work as it is, on its own timing. */
    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        WorkRequest existing = unique.get(uniqueWorkName);
        if (existing != null && policy != ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE) {
            return;
        }
        replace(uniqueWorkName, existing, request);
    }

    private void replace(String uniqueWorkName, WorkRequest existing, WorkRequest request) {
        if (existing != null) {
            waiting.remove(existing); // a running worker finishes its doWork
            timer.removeCallbacksAndMessages(existing);
        }
        unique.put(uniqueWorkName, request);
        schedule(request);
        if (request instanceof PeriodicWorkRequest) {
            repeat((PeriodicWorkRequest) request);
        }
    }

    /** Runs the request again each time its interval has passed (unless it still waits for a network). */
    private void repeat(PeriodicWorkRequest request) {
        timer.postDelayed(() -> {
            synchronized (this) {
                if (!waiting.contains(request)) {
                    schedule(request);
                }
            }
            repeat(request);
        }, request, request.repeatIntervalMillis);
    }

    private void schedule(WorkRequest request) {
        if (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !isConnected()) {
            waiting.add(request);
            return;
        }
        executor.execute(() -> run(request));
    }

    private synchronized void runWaiting() {
        if (!isConnected()) {
            return;
        }
        List<WorkRequest> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (WorkRequest request : ready) {
            schedule(request);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private void run(WorkRequest request) {
        try {
            Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters(request.id, request.inputData));
            Worker.Result result = worker.doWork();
            Log.i(TAG, "Worker result " + result + " for " + request.workerClass.getName() + " " + request.id);
        } catch (Throwable e) {
            Log.e(TAG, "Work " + request.workerClass.getName() + " " + request.id + " failed", e);
        } finally {
            request.finished = true;
        }
    }
}
