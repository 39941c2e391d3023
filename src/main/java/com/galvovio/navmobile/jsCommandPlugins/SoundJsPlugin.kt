/*
 * Plays short beeps on the notification stream for three web view commands. Each command is
 * answered with an empty JSON success callback once its tone has been started. All three handlers
 * share one ToneGenerator, created on first use and reused afterwards. If creation or playback
 * throws, the exception message goes back through the error callback. A generator that failed to
 * build stays null, so the next command tries to create it again.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.media.AudioManager
import android.media.ToneGenerator

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class SoundJsPlugin : JsCommandPlugInBase() {

    /**
     * Shared by every beep command and null until the first successful construction.
     */
    private var tg : ToneGenerator ? = null;

    private val DMS_SOUND_BEEP_OK  = "soundBeepOk";
    private val DMS_SOUND_BEEP_ERROR  = "soundBeepError";
    private val DMS_SOUND_BEEP_OK2 = "soundBeepDoubleOk";

    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_SOUND_BEEP_OK, DMS_SOUND_BEEP_OK2, DMS_SOUND_BEEP_ERROR)
    }

    private fun cmdBeepOk(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            if(tg == null) {
                // Volume 100 is the top of ToneGenerator's 0 to 100 range.
                tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            tg!!.startTone(ToneGenerator.TONE_PROP_BEEP);
            // Success is reported right after startTone, which returns without waiting for the
            // tone to end.
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdBeepError(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            if(tg == null) {
                tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            // The tone type is passed as a bare integer, not a named ToneGenerator constant;
            // changing the number changes the sound played.
            tg!!.startTone(89);
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdBeepDoubleOk(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            if(tg == null) {
                tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            tg!!.startTone(28);
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Command names are distinct, so the order of these checks does not change the result; unknown
     * names return false.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) : Boolean {
        if(commandName == DMS_SOUND_BEEP_ERROR) {
            cmdBeepError(commandId, commandName, arguments, view, context);
            return true;
        }

        if(commandName == DMS_SOUND_BEEP_OK) {
            cmdBeepOk(commandId, commandName, arguments, view, context);
            return true;
        }

        if(commandName == DMS_SOUND_BEEP_OK2) {
            cmdBeepDoubleOk(commandId, commandName, arguments, view, context);
            return true;
        }

        return false;
    }

    override fun checkAndRequestDevicePermissions(commandName: String?) : Boolean {
        //no device permissions check required
        return true;
    }
}
