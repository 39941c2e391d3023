// Stands in for androidx.work.ExistingWorkPolicy (unique one-time work).
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE, KEEP
}
