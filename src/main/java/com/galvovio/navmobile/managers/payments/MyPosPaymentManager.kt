/*
 * Takes a card payment through a payment SDK's purchase screen. createPayment reads the order,
 * currency, sandbox flag and cart from the JSON data and initializes the SDK singleton with the
 * class's credentials. It then launches PurchaseActivity through MainActivity's
 * myPosActivityRequest launcher, so the result goes to that launcher and not to a JS callback
 * here. The readiness check does nothing.
 */
package com.galvovio.navmobile.managers.payments

import android.app.Activity
import android.content.Intent

import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import com.fenlalio.mobilepaymentssdk.CartItem
import com.fenlalio.mobilepaymentssdk.MyPos
import com.fenlalio.mobilepaymentssdk.PurchaseActivity

import java.io.Serializable

import org.json.JSONObject

class MyPosPaymentManager : IPaymentManager {
    val CLIENT_PRIVATE_KEY = "YOUR_CLIENT_PRIVATE_KEY"
    val SERVER_PUBLIC_KEY = "MIIBsTCCARoCCQCCPjNttGNQWDANBgkqhkiG9w0BAQsFADAdMQswCQYDVQQGEwJCRzEOMAwGA1UECgwFbXlQT1MwHhcNMTgxMDEyMDcwOTEzWhcNMjgxMDA5MDcwOTEzWjAdMQswCQYDVQQGEwJCRzEOMAwGA1UECgwFbXlQT1MwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAML+VTmiY4yChoOTMZTXAIG/mk+xf/9mjwHxWzxtBJbNncNK0OLI0VXYKW2GgVklGHHQjvew1hTFkEGjnCJ7f5CDnbgxevtyASDGst92a6xcAedEadP0nFXhUz+cYYIgIcgfDcX3ZWeNEF5kscqy52kpD2O7nFNCV+85vS4duJBNAgMBAAEwDQYJKoZIhvcNAQELBQADgYEACj0xb+tNYERJkL+p+zDcBsBK4RvknPlpk+YPephunG2dBGOmg/WKgoD1PLWD2bEfGgJxYBIg9r1wLYpDC1txhxV+2OBQS86KULh0NEcr0qEY05mI4FlE+D/BpT/+WFyKkZug92rK0Flz71Xy/9mBXbQfm+YK6l9roRYdJ4sHeQc="
    val MYPOS_WALLET_NUMBER = "YOUR_WALLET_NUMBER"
    val MYPOS_SID = "YOUR_SID"
    val CURRENCY = "EUR"
    val VERIFICATION_AMOUNT = 1f

    override fun checkPaymentReadyStatus(data: String, activity: Activity, view: IWebViewWrapper, commandId: String) {
        // Nothing to check: the SDK's card form takes the payment, so the plugin's own answer stands.
    }

    override fun createPayment(data: String, activity: Activity, view: IWebViewWrapper, commandId: String) {
        val dataJson = JSONObject(data)

        val orderId = dataJson.optString("invoiceNo", "N/A")
        val cartItems = dataJson.getJSONArray("items")
        val currency = dataJson.optString("currency", "EUR")
        val isSandbox = dataJson.optBoolean("isSandbox", true)

        // A missing invoiceNo, or one equal to "N/A", is replaced by the current time in
        // milliseconds as a string.
        val orderID = if (orderId != "N/A") orderId else System.currentTimeMillis().toString()
        val totalAmount = dataJson.optDouble("totalAmount", 0.0).toFloat()

        // A missing or non-numeric totalAmount reads as 0 and fails here with a plain Exception
        // before the SDK is touched. The amount is used only for this check, since the intent
        // carries the cart items and order id.
        if (totalAmount == 0f) {
            LogManager.error(
                "myPos PaymentManager error",
                "Total amount is required"
            )

            throw Exception("Total amount is required")
        }

        // The singleton is initialized again on every call, so the currency and sandbox flag of
        // the latest call apply.
        val myPos = MyPos.getInstance();
        myPos.init(MYPOS_SID, MYPOS_WALLET_NUMBER, currency, CLIENT_PRIVATE_KEY, SERVER_PUBLIC_KEY, isSandbox)
        myPos.setLanguage("BG")
        myPos.setKeyIndex(1)

        val cartItemList = ArrayList<CartItem>()
        // items is required, since getJSONArray throws without it; each entry falls back to name
        // "N/A", quantity 1 and amount 0.
        for (i in 0 until cartItems.length()) {
            val item = cartItems.getJSONObject(i)
            val name = item.optString("name", "N/A")
            val quantity = item.optInt("qty", 1)
            val amount = item.optDouble("amount", 0.0).toFloat()

            cartItemList.add(CartItem(name, quantity, amount))
        }

        val purchaseIntent = Intent(activity, PurchaseActivity::class.java)

        purchaseIntent.putExtra(MyPos.INTENT_EXTRA_CART_ITEMS, cartItemList as Serializable)
        purchaseIntent.putExtra(MyPos.INTENT_EXTRA_ORDER_ID, orderID)

        // activity must be a MainActivity, or the cast throws ClassCastException.
        val mainActivity = activity as MainActivity
        mainActivity.myPosActivityRequest.launch(purchaseIntent)
    }
}
