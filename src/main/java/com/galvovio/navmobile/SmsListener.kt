/*
 * Listens for incoming SMS broadcasts and hands enrollment data from matching messages to the
 * sign-up screen registered on the application object. A match needs a body of exactly two
 * semicolon-separated parts whose first part begins with "HAV-". Nothing happens when no sign-up
 * screen is registered.
 */
package com.galvovio.navmobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.telephony.SmsMessage

import com.galvovio.navmobile.activities.SignUpActivity

class SmsListener : BroadcastReceiver() {
    private var preferences: SharedPreferences? = null

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        if (action == "android.provider.Telephony.SMS_RECEIVED") {
            val bundle = intent.extras

            if (bundle != null) {
                try {
                    // Each element of "pdus" is turned into one SmsMessage; a failed cast here or
                    // below is caught at the end, which stops processing of the remaining parts.
                    val pdus = bundle.get("pdus") as Array<Any>
                    val msgs = arrayOfNulls<SmsMessage>(pdus.size)

                    for (i in msgs.indices) {
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                        if (msgs[i] != null) {
                            msgs[i]?.originatingAddress

                            val messageBody:String = msgs[i]!!.messageBody

                            val elements:Array<String> = messageBody.split(";").toTypedArray()

                            // Example: "HAV-12;abc" gives two parts and is passed on, and
                            // "HAV-12;abc;x" gives three and is ignored. "HAV-12;" splits into
                            // "HAV-12" and an empty string, so it passes with an empty second
                            // part.
                            if(elements.size == 2 && elements[0].startsWith("HAV-")) {
                                val appCx:Context = context.applicationContext

                                val ctx:NAVmobileApplication = appCx as NAVmobileApplication

                                val signUpForm: SignUpActivity? = ctx.signUpActivityIntance
                                 if (signUpForm != null ) {
                                     signUpForm.autoEnroll(elements[0], elements[1])
                                }
                            }
                        }
                    }

                } catch (e: Exception) {

                }
            }
        }
    }
}
