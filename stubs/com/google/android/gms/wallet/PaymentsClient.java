// Stand-in for Google Pay's PaymentsClient: Google Pay is never ready here and no payment is ever made.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    /** Status code of a missing service (ConnectionResult.SERVICE_MISSING). */
    private static final int SERVICE_MISSING = 1;

    PaymentsClient() {}

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new ApiException(new Status(SERVICE_MISSING, "Google Pay is not available on this device")));
    }
}
