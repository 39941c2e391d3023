/*
 * Drives the payment commands through the app harness with a recording web view, and reads the
 * page calls it records. Google Pay is reported unavailable; Google Pay and Stripe payments
 * acknowledge the call with undefined, then fail through the error callback. A request without a
 * type is refused. The myPos test starts a local checkout server and points the payments code at
 * it through a system property. It then pays by card in the purchase activity and expects a
 * decline, and always clears the property and stops the server afterwards.
 */
package com.galvovio.navmobile.managers.payments

import android.app.Activity
import android.util.Base64
import checkout.CheckoutServer
import com.fenlalio.mobilepaymentssdk.MyPos
import com.fenlalio.mobilepaymentssdk.PurchaseActivity
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PaymentJsPluginTest {

    @Test
    fun googlePayIsNotReadyAndPaysNothing() {
        val main = AppHarness.launch()
        // The command's direct result and the later recorded events are joined so the callback is
        // found wherever it was recorded.
        val ready = AppHarness.exec(main, "1", "checkPaymentStatus", """{"type":"googlePay"}""") + AppHarness.events()
        assertTrue(ready.toString(), ready.any { it.endsWith("invokeCallback('1',{\"isGooglePayAvailable\":false,\"success\":true})") })
        for ((id, type) in listOf("2" to "googlePay", "3" to "stripe")) {
            val pay = AppHarness.exec(main, id, "createPayment", """{"type":"$type","totalAmount":12.5,"gatewayData":{"gateway":"$type"}}""") + AppHarness.events()
            // Each payment first answers its id with undefined, then sends a failure status with
            // the Google Pay message on the same id.
            assertTrue(pay.toString(), pay.any { it.endsWith("invokeCallback('$id',undefined)") })
            assertTrue(pay.toString(), pay.any { it.contains("invokeErrorCallback('$id'") && it.contains("status : failure") && it.contains("Google Pay is not available") })
        }
    }

    @Test
    fun paymentWithoutTypeIsRefused() {
        val main = AppHarness.launch()
        for ((id, command) in listOf("1" to "createPayment", "2" to "checkPaymentStatus")) {
            val got = AppHarness.exec(main, id, command, """{"totalAmount":5}""")
            // With no type, both createPayment and checkPaymentStatus take the error callback
            // instead of answering.
            assertTrue(got.toString(), got.any { it.contains("invokeErrorCallback('$id'") && it.contains("Payment type is not defined") })
        }
    }

    @Test
    fun myPosPurchaseIsDeclinedByTheCheckout() {
        val checkout = CheckoutServer.start(0)
        // Set before the app is launched, and cleared in finally so no later test sees this
        // server's URL.
        System.setProperty("payments.checkout.url", checkout.url)
        try {
            val main = AppHarness.launch()
            val ready = AppHarness.exec(main, "0", "checkPaymentStatus", """{"type":"myPos"}""")
            assertTrue(ready.toString(), ready.any { it.endsWith("invokeCallback('0',undefined)") })
            val got = AppHarness.exec(main, "1", "createPayment",
                """{"type":"myPos","invoiceNo":"INV-7","totalAmount":14.75,"items":[{"name":"Tea","qty":2,"amount":10.5},{"name":"Cup","amount":4.25}]}""")
            assertTrue(got.toString(), got.any { it.endsWith("invokeCallback('1',undefined)") })
            // The purchase screen is the last activity the harness recorded after createPayment
            // answered.
            val purchase = AppHarness.activities.last() as PurchaseActivity
            // The merchant's keys: the app ships placeholders, so the test gives a client key and trusts the stand-in.
            val clientKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
            // The freshly generated 2048-bit RSA private key goes to MyPos as base64 without line
            // wraps, together with the checkout server's certificate.
            MyPos.getInstance().init("sid", "wallet", "EUR", Base64.encodeToString(clientKey.encoded, Base64.NO_WRAP), checkout.certificate, true)
            AppHarness.payByCard(purchase, main, listOf("Test Holder", "4111111111111111", "12/30", "123"))
            assertEquals(Activity.RESULT_OK, shadowOf(purchase).resultCode)
            // The activity itself finishes with RESULT_OK; the decline is carried in the status
            // extra, where -99 is only the default for a missing extra.
            assertEquals(MyPos.TRANSACTION_DECLINED, shadowOf(purchase).resultIntent.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99))
            assertTrue(AppHarness.events().contains("TOAST Transaction failed"))
        } finally {
            System.clearProperty("payments.checkout.url")
            checkout.stop()
        }
    }
}
