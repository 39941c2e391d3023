// Stands in for androidx.fragment.app.FragmentActivity (and ComponentActivity's lifecycle and result launchers) on android.app.Activity.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class FragmentActivity extends Activity implements LifecycleOwner {

    /**
     * Holds only the state, and no observers are told of changes, unlike androidx.
     */
    private static final class ActivityLifecycle extends Lifecycle {
        volatile State state = State.INITIALIZED;

        @Override
        public State getCurrentState() {
            return state;
        }
    }

    /** A registered launcher's contract and callback, keyed by its request code. */
    private static final class Registration<O> {
        final ActivityResultContract<?, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void dispatch(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    private final ActivityLifecycle lifecycle = new ActivityLifecycle();
    private final SparseArray<Registration<?>> registrations = new SparseArray<>();
    // Above the 16 bits the app's own request codes use.
    private int nextRequestCode = 0x10000;

    /**
     * Returns the framework FragmentManager, not the androidx one.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Input goes out through startActivityForResult, or requestPermissions for the permission
     * contracts; the result comes back through onActivityResult / onRequestPermissionsResult.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        // There is no check that the activity is not yet STARTED, which androidx enforces by
        // throwing.
        final int requestCode = nextRequestCode++;
        registrations.put(requestCode, new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                final ActivityResultContract.SynchronousResult<O> known =
                        contract.getSynchronousResult(FragmentActivity.this, input);
                if (known != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onActivityResult(known.getValue()));
                    return;
                }
                Intent intent = contract.createIntent(FragmentActivity.this, input);
                // Only the permission action is routed specially. androidx also sends
                // intent-sender requests through startIntentSenderForResult.
                if (RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
                } else {
                    startActivityForResult(intent, requestCode);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration != null) {
            registration.dispatch(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration != null) {
            registration.dispatch(RESULT_OK, new Intent()
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.state = Lifecycle.State.CREATED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.state = Lifecycle.State.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.state = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        lifecycle.state = Lifecycle.State.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.state = Lifecycle.State.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.state = Lifecycle.State.DESTROYED;
        super.onDestroy();
    }
}
