// Stand-in for Google Pay's TaskResultContracts: turns a finished PaymentData task into an activity result at once.
package com.google.android.gms.wallet.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;

public final class TaskResultContracts {
    private TaskResultContracts() {}

    public static class GetPaymentDataResult extends ActivityResultContract<Task<PaymentData>, ApiTaskResult<PaymentData>> {
        /** No payment sheet exists here, so only a finished task can be launched (it answers at once). */
        @Override
        public Intent createIntent(Context context, Task<PaymentData> input) {
            throw new IllegalStateException("Google Pay stand-in: the task must be complete");
        }

        @Override
        public ApiTaskResult<PaymentData> parseResult(int resultCode, Intent intent) {
            // Even RESULT_OK gives a null result with INTERNAL_ERROR here; the library reads the
            // PaymentData from the returned intent.
            return new ApiTaskResult<>(null, new Status(resultCode == Activity.RESULT_CANCELED
                    ? CommonStatusCodes.CANCELED : CommonStatusCodes.INTERNAL_ERROR));
        }

        @Override
        public SynchronousResult<ApiTaskResult<PaymentData>> getSynchronousResult(Context context, Task<PaymentData> input) {
            if (!input.isComplete()) return null;
            if (input.isSuccessful()) {
                return new SynchronousResult<>(new ApiTaskResult<>(input.getResult(), new Status(CommonStatusCodes.SUCCESS)));
            }
            Exception e = input.getException();
            Status status = e instanceof ApiException ? ((ApiException) e).getStatus()
                    : new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage());
            return new SynchronousResult<>(new ApiTaskResult<>(null, status));
        }
    }
}
