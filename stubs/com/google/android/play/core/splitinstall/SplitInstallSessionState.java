// Stand-in for Play Core's SplitInstallSessionState: one state update of an install session.
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {
    private final int sessionId;
    private final int status;

    SplitInstallSessionState(int sessionId, int status) {
        this.sessionId = sessionId;
        this.status = status;
    }

    public int sessionId() { return sessionId; }

    public int status() { return status; }

    /** Every module already ships in the base, so nothing is downloaded. */
    public long bytesDownloaded() { return 0; }

    public long totalBytesToDownload() { return 0; }
}
