/*
 * Re-arms a repeating wake-up alarm that starts the NAVmobileAgent service every four minutes,
 * with the first run due at once. onReceive only forwards to DoScheduleTasks, so a broadcast and a
 * direct call take the same path. The alarm is cancelled first, so any alarm set earlier with this
 * intent and request code 0 is replaced.
 */
package com.galvovio.navmobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar

class DynamicsMobileScheduler: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        DoScheduleTasks(context)
    }


companion object {
    fun DoScheduleTasks(context: Context)
    {
        val cal: Calendar = Calendar.getInstance()

        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val mapIntent = Intent(context, NAVmobileAgent::class.java)


        //first cancel scheduler
        mgr.cancel(PendingIntent.getService(context, 0, mapIntent,  PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        val pi = PendingIntent.getService(context,0,mapIntent,PendingIntent.FLAG_IMMUTABLE)
        // The trigger time is the current moment, so with RTC_WAKEUP the first start fires right
        // away even if the device is asleep.
        val triggerTime = cal.timeInMillis

        // schedule task every 4 minutes
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, (4 * 60 * 1000).toLong(), pi)

    }

}

}
