// Stands in for androidx.core.content.ContextCompat: the android.content.Context calls of API 24+.
package androidx.core.content;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Forwards straight to Context with no API-level fallback, unlike androidx ContextCompat.
 */
public class ContextCompat {
    protected ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
