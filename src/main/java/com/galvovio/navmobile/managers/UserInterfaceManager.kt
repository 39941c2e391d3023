/*
 * Handles UI commands for the web view: moving focus, hiding the soft keyboard, and showing or
 * hiding one blocking loading dialog. The focus and keyboard commands report success back to the
 * page through execSuccessJSCallback with the caller's commandId. The loading dialog relies on two
 * pieces of state, the app manager's isProgressDisplayed flag and the progressDialog field.
 * showLoadingMsg sets both, and hideLoadingMsg clears both.
 */
package com.galvovio.navmobile.managers

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import org.json.JSONException
import org.json.JSONObject

class UserInterfaceManager {
    /**
     * Holds the dialog created by showLoadingMsg, and is null while none is shown.
     */
    private var progressDialog: ProgressDialog? = null

    fun requestFocus(view: IWebViewWrapper, commandId: String, args: String) {
        val dmsApplication = NAVmobileApplication.getDMSApplication()
        // With empty args, focus is requested here, then JSONObject("") throws and the catch
        // requests focus again.
        if (args == "") {
            view.requestFocus(View.FOCUS_DOWN, null)
        }
        try {
            val obj = JSONObject(args)
            // getString throws JSONException when "id" is missing, so the call falls to the catch
            // and only native focus is given.
            val Id = obj.getString("id")
            view.requestFocus(View.FOCUS_DOWN, null)
            // the id is passed as a quoted JS string literal
            view.loadUrl("javascript:document.getElementById(" + JSONObject.quote(Id) + ").focus();")
        } catch (e: JSONException) {
            view.requestFocus(View.FOCUS_DOWN, null)
            e.printStackTrace()
        }
        // Success is reported on every path, even when args could not be parsed.
        dmsApplication.getAppManager().execSuccessJSCallback(view, commandId, "")
    }

    fun hideKeyboard(view: IWebViewWrapper, commandId: String) {
        val dmsApplication = NAVmobileApplication.getDMSApplication()
        val inputManager: InputMethodManager? =
            dmsApplication.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputManager?.hideSoftInputFromWindow(view.windowToken, 0)

        dmsApplication.getAppManager().execSuccessJSCallback(view, commandId, "")
    }

    //show loading screen
    fun showLoadingMsg(mainActivity: Activity) {
        val dmsApplication = NAVmobileApplication.getDMSApplication()
        // Repeated calls do nothing while the flag is set, so at most one dialog is shown at a
        // time.
        if (dmsApplication.getAppManager().isProgressDisplayed) {
            return
        }
        // The flag is set before the dialog is built, and the catch resets it so a failed show can
        // be retried.
        dmsApplication.getAppManager().isProgressDisplayed = true
        try {
            progressDialog = ProgressDialog(mainActivity)
            progressDialog!!.isIndeterminate = true
            // The back button cannot close the dialog, so only hideLoadingMsg dismisses it.
            progressDialog!!.setCancelable(false)
            progressDialog!!.setTitle(dmsApplication.getResources().getString(R.string.app_name))
            progressDialog!!.setMessage(dmsApplication.getResources().getString(R.string.msg_loading))

            progressDialog!!.show()
        } catch (e: Exception) {
            dmsApplication.getAppManager().isProgressDisplayed = false
            LogManager.error("showLoadingMsg ERROR:" + e.message +"")
        }
    }

    //hide loading screen
    fun hideLoadingMsg() {
        val dmsApplication = NAVmobileApplication.getDMSApplication()

        // When the flag is already false, progressDialog is left untouched.
        if (!dmsApplication.getAppManager().isProgressDisplayed) {
            return
        }

        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            LogManager.error("hideLoadingMsg ERROR", e.message.toString())
        } finally {
            // The flag is cleared and the reference dropped on every path, also when the dialog
            // was already gone.
            dmsApplication.getAppManager().isProgressDisplayed = false
            progressDialog = null
        }
    }
}
