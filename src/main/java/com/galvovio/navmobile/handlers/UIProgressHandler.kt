/*
 * Carries progress updates from any thread to the main thread as Bundle messages, where
 * handleMessage applies them to an optional ProgressDialog and then reports each one to the
 * activity through UpdateProgress. setProgress, increaseProgress and closeProgress differ only in
 * the values they put in the Bundle. Once the dialog reference is set to null, later messages only
 * reach the activity.
 */
package com.galvovio.navmobile.handlers

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.galvovio.navmobile.activities.INAVmobileLongJobActivity

/**
 * Generic UI Handler for execution of long duration operations that interact with
 * the established User Interface
 */
@Deprecated(message = "Not used in havana apps, because there is typescript progress ring")
class UIProgressHandler// The handler is always bound to the main (UI) thread looper
    (
    private var maxprogressValue: Int,
    private var progressDialog: ProgressDialog?,
    var activity: INAVmobileLongJobActivity
) :
    Handler(Looper.getMainLooper()) {
    // Sets an absolute value: increase is stored as 0 so handleMessage sets the progress instead
    // of incrementing it.
    fun setProgress(progress: Int, caption: String?) {

        val msg = obtainMessage()
        val b = Bundle()

        b.putInt("progress", progress)
        b.putInt("increase", 0)
        b.putString("caption", caption)
        b.putString("description", "")
        b.putBoolean("close", false)
        b.putBoolean("isError", false)
        msg.data = b

        sendMessage(msg)
    }

    // No progress key is written, so handleMessage reads 0; a positive increaseBy increments the
    // dialog, while 0 or less sets its progress to 0.
    fun increaseProgress(increaseBy: Int, caption: String?) {
        val msg = obtainMessage()
        val b = Bundle()

        b.putInt("increase", increaseBy)
        b.putString("caption", caption)
        b.putString("description", "")
        b.putBoolean("close", false)
        b.putBoolean("isError", false)
        msg.data = b

        sendMessage(msg)
    }

    // Fills the bar to maxprogressValue and flags the message as closing, with caption ERROR or
    // Finished, so handleMessage dismisses the dialog and the activity learns the job ended.
    fun closeProgress(description: String?, isError: Boolean) {
        val msg = obtainMessage()

        val b = Bundle()

        b.putInt("progress", maxprogressValue)
        b.putString("caption", if (isError) "ERROR" else "Finished")
        b.putString("description", description)
        b.putBoolean("close", true)
        b.putBoolean("isError", isError)
        b.putInt("increase", 0)
        msg.data = b

        sendMessage(msg)

        // The dialog is dismissed on the main thread, after the queued close message has been
        // handled.
        post {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
        }
    }

    // Updates the dialog first, then passes all six values to the activity even when no dialog
    // exists.
    override fun handleMessage(msg: Message) {

        try {
            val progress = msg.data.getInt("progress")
            val increase = msg.data.getInt("increase")
            val caption = msg.data.getString("caption")
            val description = msg.data.getString("description")
            val close = msg.data.getBoolean("close")
            val isError = msg.data.getBoolean("isError")


            if (caption != null) {
                if (progressDialog != null) progressDialog!!.setTitle(caption)
            }
            if (description != null) {
                if (progressDialog != null) progressDialog!!.setMessage(description)
            }
            if (increase <= 0 && progressDialog != null) {
                if (progressDialog != null) progressDialog!!.setProgress(progress)
            } else {
                if (progressDialog != null) progressDialog!!.incrementProgressBy(increase)
            }
            // Dropping the reference makes every later message skip the dialog.
            if (close) {
                if (progressDialog != null) progressDialog!!.dismiss()
                progressDialog = null
            }

            activity.UpdateProgress(
                isError, close, caption, description,
                progress, increase
            )
        } catch (ex: Exception) {
            // Any failure, including one thrown by the activity callback, dismisses and drops the
            // dialog so later messages no longer touch it.
            if (progressDialog != null) progressDialog!!.dismiss()
            progressDialog = null
        }
    }
}
