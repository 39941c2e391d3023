/*
 * Declares the two payment entry points a web view command calls, each given the raw JSON data,
 * the activity, the view and the command id.
 */
package com.galvovio.navmobile.managers.payments

import android.app.Activity

import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

interface IPaymentManager {
    fun checkPaymentReadyStatus(
        data :String,
        activity: Activity,
        view: IWebViewWrapper,
        commandId: String
    )

    fun createPayment(
        data :String,
        activity: Activity,
        view: IWebViewWrapper,
        commandId: String
    )
}
