// Stand-in for Google Pay's AutoResolveHelper result codes.
package com.google.android.gms.wallet;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
}
