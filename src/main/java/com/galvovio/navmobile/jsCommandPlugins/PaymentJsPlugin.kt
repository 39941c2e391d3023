/*
 * Chooses a payment manager from the "type" field of the command arguments and forwards payment
 * creation or status checks to it. Each command parses the arguments to read the type, and a
 * missing type yields an error callback while still returning true. Otherwise the manager gets the
 * full argument string, mainActivity and the command id. A success callback with "undefined"
 * follows as soon as that call returns, so this callback carries no payment outcome. Unknown
 * command names return false.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.payments.GenericPaymentManager
import com.galvovio.navmobile.managers.payments.IPaymentManager
import com.galvovio.navmobile.managers.payments.MyPosPaymentManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONException
import org.json.JSONObject

class PaymentJsPlugin: JsCommandPlugInBase() {
    private val DMS_CREATE_PAYMENT = "createPayment"
    private val DMS_CHECK_PAYMENT_STATUS = "checkPaymentStatus"

    override fun getCommandNames() = arrayOf(DMS_CREATE_PAYMENT, DMS_CHECK_PAYMENT_STATUS)

    override fun processCommand(commandId: String, commandName: String, argumentsString: String, currentAppView: IWebViewWrapper, DMSApplication: NAVmobileApplication) : Boolean
    {
        if (commandName == DMS_CREATE_PAYMENT) {
            // optString returns the default when "type" is absent, so "N/A" marks a missing type,
            // and a page that sends "N/A" gets the same error. JSON parse errors are not caught
            // here and leave processCommand.
            val passedType = JSONObject(argumentsString).optString("type", "N/A")
            if(passedType == "N/A") {
                DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, "Payment type is not defined")
                return true
            }

            val currentPaymentManager = initPaymentManager(passedType)

            // mainActivity!! throws when no activity is set, before either callback is sent.
            currentPaymentManager.createPayment(argumentsString,  mainActivity!!, currentAppView, commandId)
            DMSApplication.appManager.execSuccessJSCallback(currentAppView, commandId, "undefined")

            return true
        } else if (commandName == DMS_CHECK_PAYMENT_STATUS) {
            val passedType = JSONObject(argumentsString).optString("type", "N/A")
            if(passedType == "N/A"){
                DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, "Payment type is not defined")
                return true
            }

            val currentPaymentManager = initPaymentManager(passedType)

            currentPaymentManager.checkPaymentReadyStatus(argumentsString, mainActivity!!, currentAppView, commandId)
            DMSApplication.appManager.execSuccessJSCallback(currentAppView, commandId, "undefined")

            return true
        }

        return false
    }

    /**
     * Only the exact, case-sensitive "myPos" gets MyPosPaymentManager; "stripe", "mypos" and any
     * other value get GenericPaymentManager. A new instance is made per command, so no manager
     * state carries over from createPayment to checkPaymentStatus.
     */
    @Throws(JSONException::class)
    fun initPaymentManager(type: String): IPaymentManager {
        return when {
            type == "stripe" -> {
                GenericPaymentManager()
            }
            type == "myPos" -> {
                MyPosPaymentManager()
            }
            else -> {
                GenericPaymentManager()
            }
        }
    }

    override fun checkAndRequestDevicePermissions(commandName:String?): Boolean = true
}
