// Stand-in for Firebase Performance's FirebasePerfUrlConnection: hands back the real connection unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    public static Object instrument(Object connection) { return connection; }
}
