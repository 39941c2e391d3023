// Stand-in for Play Core's SplitInstallManager: every module already ships in the base, so an install session runs through pending, downloading, downloaded, installing and installed at once.
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.List;

public class SplitInstallManager {
    /** Listeners and session ids are per device, shared by every manager, as in Play. */
    private static final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    private static int lastSessionId;

    SplitInstallManager() {}

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        synchronized (listeners) { listeners.add(listener); }
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        synchronized (listeners) { listeners.remove(listener); }
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        int sessionId;
        synchronized (listeners) { sessionId = ++lastSessionId; }
        Handler main = new Handler(Looper.getMainLooper());
        // Posted twice so that the updates come after the caller's success listener, which is
        // added once this returns and learns the session id.
        main.post(() -> main.post(() -> {
            for (int status : new int[] {SplitInstallSessionStatus.PENDING, SplitInstallSessionStatus.DOWNLOADING,
                    SplitInstallSessionStatus.DOWNLOADED, SplitInstallSessionStatus.INSTALLING, SplitInstallSessionStatus.INSTALLED}) {
                SplitInstallSessionState state = new SplitInstallSessionState(sessionId, status);
                List<SplitInstallStateUpdatedListener> current;
                synchronized (listeners) { current = new ArrayList<>(listeners); }
                for (SplitInstallStateUpdatedListener listener : current) listener.onStateUpdate(state);
            }
        }));
        return Tasks.forResult(sessionId);
    }

    /** Sessions end at once here, so none is left to cancel. */
    public Task<Void> cancelInstall(int sessionId) { return Tasks.forResult(null); }

    public Task<Void> deferredUninstall(List<String> moduleNames) { return Tasks.forResult(null); }

    /** No session here ever asks for confirmation, so no dialog is shown. */
    public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }
}
