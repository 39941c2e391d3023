/*
 * Builds Google Pay JSON requests and runs them for a web view: one call checks whether the device
 * can pay, and the other requests payment data. Both methods make a PaymentsClient from the given
 * activity. The readiness check answers the page through the app manager's JS success or error
 * callback for the command id. The payment result instead goes to the main activity's
 * gpayPaymentResult launcher. createPayment writes to the base request and merchant info fields,
 * so their state carries over between calls.
 */
package com.galvovio.navmobile.managers.payments

import android.app.Activity
import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentCardRecognitionIntentRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GenericPaymentManager : IPaymentManager {
    /**
     * Version header for the Google Pay JSON API (2.0). The payment request builder adds its keys
     * to this object, and the readiness builder adds its keys to a copy of it.
     */
    private val _baseRequest = JSONObject().apply {
        put("apiVersion", 2)
        put("apiVersionMinor", 0)
    }

    /**
     * Card networks offered when the caller's data has no allowedCardNetworks array; the readiness
     * check always uses this list.
     */
    private var _allowedCardNetworks = JSONArray(
        listOf(
            "AMEX",
            "DISCOVER",
            "INTERAC",
            "JCB",
            "MASTERCARD",
            "VISA"
        )
    )

    /**
     * Auth methods used the same way: a fallback for createPayment and the fixed list for the
     * readiness check.
     */
    private var _allowedCardAuthMethods = JSONArray(
        listOf(
            "PAN_ONLY",
            "CRYPTOGRAM_3DS"
        )
    )

    /**
     * Merchant info sent with the payment request; createPayment replaces it on each call with the
     * caller's merchantName, or "Example Merchant" when none is given.
     */
    private var _merchantInfo = JSONObject().put("merchantName", "Example Merchant")

    override fun checkPaymentReadyStatus(
        data: String,
        activity: Activity,
        view: IWebViewWrapper,
        commandId: String
    ) {
        val dataJson = JSONObject(data)

        val paymentsClient = createPaymentsClient(activity)
        // The request is built from the default networks and auth methods, not from data, so the
        // answer does not depend on what the page sends.
        val isReadyToPayRequest =
            IsReadyToPayRequest.fromJson(isReadyToPayRequest().toString())
        val task = paymentsClient.isReadyToPay(isReadyToPayRequest)

        // No callback runs until the task completes, so the page waits on commandId for the
        // answer.
        task.addOnCompleteListener { completedTask ->

            val jsObject = JSONObject()
            val dmsObject = NAVmobileApplication.DMSApplication

            try {
                // getResult rethrows a failure of type ApiException, which the catch turns into an
                // error callback; a true result sends
                // {"isGooglePayAvailable":true,"success":true}.
                val result = completedTask.getResult(ApiException::class.java)
                if (result != null) {
                    jsObject.put("isGooglePayAvailable", result)
                    jsObject.put("success", true)
                    dmsObject.appManager.execSuccessJSCallback(
                        view,
                        commandId,
                        jsObject.toString()
                    )
                }
            } catch (exception: ApiException) {
                jsObject.put("success", false)
                jsObject.put("errorMsg", exception.message.toString())
                Log.w("isReadyToPay failed", exception)
                dmsObject.appManager.execErrorJSCallback(view, commandId, jsObject.toString())
            }
        }
    }

    override fun createPayment(
        data: String,
        activity: Activity,
        view: IWebViewWrapper,
        commandId: String
    ) {
        // data must hold gatewayData and a numeric totalAmount, or getJSONObject and getDouble
        // throw JSONException; the card arrays and merchantName are optional.
        val dataJson = JSONObject(data)
        var allowedCardAuthMethods = dataJson.optJSONArray("allowedCardAuthMethods")
        // Fall back to the field defaults when the caller omits either array.
        allowedCardAuthMethods = allowedCardAuthMethods ?: _allowedCardAuthMethods
        var allowedCardNetworks = dataJson.optJSONArray("allowedCardNetworks")
        allowedCardNetworks = allowedCardNetworks ?: _allowedCardNetworks

        _merchantInfo = JSONObject()
            .put("merchantName", dataJson.optString("merchantName", "Example Merchant"))

        val gatewayData = dataJson.getJSONObject("gatewayData")

        val paymentClient = createPaymentsClient(activity)
        // The amount is sent as the Double's string form: 12.5 becomes "12.5" and 10 becomes
        // "10.0".
        val totalPrice = dataJson.getDouble("totalAmount").toString()
        val cardPaymentMethod = getCardPaymentMethod(
            gatewayData,
            allowedCardAuthMethods,
            allowedCardNetworks
        )

        val paymentDataRequest =
            getPaymentDataRequest(cardPaymentMethod, totalPrice)

        // On a null request the method returns after logging, so no JS callback reaches the page
        // for this commandId.
        if (paymentDataRequest == null) {
            Log.e("RequestPayment", "Can't fetch payment data request")
            return
        }
        val request = PaymentDataRequest.fromJson(paymentDataRequest.toString())
        val dmsObject = NAVmobileApplication.DMSApplication

        val task = paymentClient.loadPaymentData(request)
        PaymentCardRecognitionIntentRequest.getDefaultInstance()
        // The listener is bound to the main activity, so it is dropped if that activity stops
        // first; the completed task goes to the gpayPaymentResult launcher, not to the commandId
        // callbacks.
        task.addOnCompleteListener(
            dmsObject.appManager.mainActivity as Activity,
            dmsObject.appManager.mainActivity.gpayPaymentResult::launch
        )
    }

    /**
     * Builds the tokenizationSpecification from gatewayData, filling a missing type, gateway or
     * gatewayMerchantId with fixed defaults.
     */
    private fun gatewayTokenizationSpecification(gatewayData: JSONObject): JSONObject {
        val type = gatewayData.optString("type", "PAYMENT_GATEWAY")
        val gateway = gatewayData.optString("gateway", "example")
        val gatewayMerchantId = gatewayData.optString("gatewayMerchantId", "exampleGatewayMerchantId")

        val parameters = JSONObject().apply {
            put("gateway", gateway)
            // For "stripe" the gatewayMerchantId value is sent as the publishable key, along with
            // a fixed version key: {gateway:"stripe", gatewayMerchantId:"abc"} gives parameters
            // with stripe:publishableKey "abc". Any other gateway sends gatewayMerchantId under
            // its own name.
            if (gateway == "stripe") {
                put("stripe:version", "2018-10-31")
                put("stripe:publishableKey", gatewayMerchantId)
            } else {
                put("gatewayMerchantId", gatewayMerchantId)
            }
        }

        return JSONObject().apply {
            put("type", type)
            put("parameters", parameters)
        }
    }

    /**
     * Card method without tokenization that asks for a full billing address; the readiness check
     * uses it as is, and getCardPaymentMethod extends it for payments.
     */
    private fun getBaseCardPaymentMethod(
        allowedCardAuthMethods: JSONArray = _allowedCardAuthMethods,
        allowedCardNetworks: JSONArray = _allowedCardNetworks
    ): JSONObject {
        return JSONObject().apply {
            put("type", "CARD")

            val parameters = JSONObject().apply {
                put("allowedAuthMethods", allowedCardAuthMethods)
                put("allowedCardNetworks", allowedCardNetworks)
                put("billingAddressRequired", true)
                put("billingAddressParameters", JSONObject().apply {
                    put("format", "FULL")
                })
            }

            put("parameters", parameters)
        }
    }

    private fun getCardPaymentMethod(
        gatewayData: JSONObject,
        allowedCardAuthMethods: JSONArray = _allowedCardAuthMethods,
        allowedCardNetworks: JSONArray = _allowedCardNetworks
    ): JSONObject {
        return getBaseCardPaymentMethod(allowedCardAuthMethods, allowedCardNetworks).apply {
            put("tokenizationSpecification", gatewayTokenizationSpecification(gatewayData))
        }
    }

    /**
     * Copies the base request through a string round trip, so adding allowedPaymentMethods leaves
     * the shared field unchanged; returns null if building the JSON fails.
     */
    private fun isReadyToPayRequest(): JSONObject? {
        return try {
            JSONObject(_baseRequest.toString()).apply {
                put(
                    "allowedPaymentMethods", JSONArray()
                        .put(getBaseCardPaymentMethod())
                )
            }
        } catch (e: JSONException) {
            Log.i("GPAY ERROR", e.toString())
            null
        }
    }

    /**
     * Every client built here uses the Google Pay test environment, for both the readiness check
     * and the payment.
     */
    private fun createPaymentsClient(activity: Activity): PaymentsClient {
        val walletOptions = Wallet.WalletOptions.Builder()
            .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
            .build()
        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Country and currency are fixed to BG and BGN whatever the caller sends; FINAL marks the
     * price as not going to change.
     */
    private fun getTransactionInfo(price: String): JSONObject {
        return JSONObject().apply {
            put("totalPrice", price)
            put("totalPriceStatus", "FINAL")
            put("countryCode", "BG")
            put("currencyCode", "BGN")
        }
    }

    /**
     * Because put replaces existing keys, a repeat call overwrites the last call's method, price
     * and merchant rather than adding to them. A shipping address is required, limited to US, GB
     * and BG, without a phone number.
     */
    private fun getPaymentDataRequest(paymentData: JSONObject, price: String): JSONObject? {
        return try {
            _baseRequest.apply {
                put("allowedPaymentMethods", JSONArray().put(paymentData))
                put("transactionInfo", getTransactionInfo(price))
                put("merchantInfo", _merchantInfo)
                put("shippingAddressParameters", JSONObject().apply {
                    put("phoneNumberRequired", false)
                    put("allowedCountryCodes", JSONArray(listOf("US", "GB", "BG")))
                })
                put("shippingAddressRequired", true)
            }
        } catch (e: JSONException) {
            null
        }
    }
}
