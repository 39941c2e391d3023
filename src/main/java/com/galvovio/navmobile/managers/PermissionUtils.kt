package com.galvovio.navmobile.managers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.galvovio.navmobile.R
import kotlin.jvm.JvmStatic

/**
 * A utility class to help with permissions management.
 */
object PermissionUtils {

    /**
     * grantResults is matched to grantPermissions by index; only the first matching entry counts,
     * and a permission that is not listed (including empty arrays) gives false.
     */
    fun isPermissionGranted(
        grantPermissions: Array<String>,
        grantResults: IntArray,
        permission: String
    ): Boolean {
        for (i in grantPermissions.indices) {
            if (permission == grantPermissions[i]) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }
        return false
    }

    /**
     * Requests the given permission directly.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, requestId: Int, permission: String, finishActivity: Boolean) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestId)
    }

    @JvmStatic
    fun requestPermission2(
        activity: Activity, requestId: Int,
        vararg permission: String
    ): Boolean {
        // True means at least one of the permissions was not granted yet and a dialog or request
        // was started for it.
        var isPermited = false
        for (p in permission) {
            if (ContextCompat.checkSelfPermission(activity.applicationContext, p) != PackageManager.PERMISSION_GRANTED) {
                isPermited = true
                // Each missing permission is handled on its own, so several rationale dialogs or
                // requests can be started in one call, all with the same requestId.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    RationaleDialog.newInstance(activity, requestId).show()
                } else {
                    // Permission has not been granted yet, request it directly.
                    ActivityCompat.requestPermissions(activity, arrayOf(p), requestId)
                }
            }
        }
        return isPermited
    }

    /**
     * A dialog that displays a permission denied message.
     */
    class PermissionDeniedDialog : DialogFragment() {

        private var finishActivity = false
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The flag comes from the arguments Bundle, so this dialog must be built through
            // newInstance; requireArguments throws otherwise.
            finishActivity = requireArguments().getBoolean(ARGUMENT_FINISH_ACTIVITY)

            return AlertDialog.Builder(activity)
                .setMessage(R.string.location_permission_denied)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)

            // The activity is finished only after dismissal and only when the flag was set.
            if (finishActivity) {
                Toast.makeText(
                    activity,
                    R.string.permission_required_toast,
                    Toast.LENGTH_SHORT
                ).show()
                requireActivity().finish()
            }
        }

        companion object {
            private const val ARGUMENT_FINISH_ACTIVITY = "finish"

            /**
             * Creates a new instance of a dialog displaying the permission denied message.
             *
             * @param finishActivity whether the Activity should be finished after the dialog is
             * dismissed.
             */
            fun newInstance(finishActivity: Boolean): PermissionDeniedDialog {
                // Keeping the flag in arguments lets it survive the fragment being recreated.
                val arguments = Bundle()
                arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity)

                val dialog = PermissionDeniedDialog()
                dialog.arguments = arguments
                return dialog
            }
        }


    }

    /**
     * A dialog that explains the use of the location permission and requests the necessary
     * permission.
     *
     *
     * The activity should implement
     * [ActivityCompat.OnRequestPermissionsResultCallback]
     * to handle permission denial or the permission granting result.
     */
    class RationaleDialog(context: Context?, private val arguments: Bundle) :
        Dialog(context!!) {
        private var finishActivity = false

        companion object {


            private const val ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode"
            private const val ARGUMENT_FINISH_ACTIVITY = "finish"

            /**
             * Creates a new instance of a dialog displaying the rationale for the use of the location
             * permission.
             *
             *
             * The permission is requested after clicking 'ok'.
             *
             * @param requestCode    Id of the request that is used to request the permission. It is
             * returned to the
             * [ActivityCompat.OnRequestPermissionsResultCallback].
             */
            fun newInstance(context: Activity, requestCode: Int): Dialog {
                val arguments = Bundle()
                arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode)

                // The OK button always requests ACCESS_FINE_LOCATION, whatever permission led
                // here; the result arrives at the activity's callback with requestCode.
                return AlertDialog.Builder(context)
                    .setMessage(R.string.permission_rationale_location)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        ActivityCompat.requestPermissions(
                            context,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            requestCode
                        )
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
            }
        }
    }
}
