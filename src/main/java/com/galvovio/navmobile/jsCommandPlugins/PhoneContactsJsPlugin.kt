/*
 * Forwards contact search and contact creation to the app manager, but only while READ_CONTACTS is
 * granted. processCommand checks the permission before each of the two commands. When it is
 * missing, a permission request is started on the main activity and the method returns true
 * without calling the manager or sending any callback, so no result reaches the page for that
 * command id. Adding contacts is gated on the same read permission. The class is marked
 * deprecated.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

/**
 * Phone Contacts Js Plugin class.
 */
@Deprecated(message = "This class is deprecated and will be removed in a future release.")
class PhoneContactsJsPlugin : JsCommandPlugInBase() {
    private val DMS_FIND_PHONE_CONTACTS = "findContacts"
    private val DMS_CREATE_PHONE_CONTACTS = "addContacts"

    override fun getCommandNames() = arrayOf(DMS_FIND_PHONE_CONTACTS, DMS_CREATE_PHONE_CONTACTS)

    override fun processCommand (
        commandId: String,
        commandName: String,
        argumentsString: String,
        currentAppView: IWebViewWrapper,
        DMSApplication: NAVmobileApplication
    ): Boolean {
        if (commandName == DMS_FIND_PHONE_CONTACTS) {
            // No command name is passed, so the check is identical for both commands.
            if(!checkAndRequestDevicePermissions()){
                return true
            }
            DMSApplication.appManager.findContact (currentAppView, commandId, argumentsString, DMSApplication)

            return true
        } else if(commandName == DMS_CREATE_PHONE_CONTACTS) {
            if(!checkAndRequestDevicePermissions()){
                return true
            }
            DMSApplication.appManager.addContact(currentAppView, commandId, argumentsString, DMSApplication)

            return true
        }

        return false
    }

    //checks Address Book permissions
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        // The permission is checked against the main activity held by the app-wide application's
        // app manager, not the plugin's own mainActivity.
        val hasReadContactPermission = ContextCompat.checkSelfPermission(
            NAVmobileApplication.dMSApplication.appManager.mainActivity,
            Manifest.permission.READ_CONTACTS
        )

        if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
            // Contact permission hasn't been granted, request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    NAVmobileApplication.dMSApplication.appManager.mainActivity,
                    Manifest.permission.READ_CONTACTS
                )
            ) {
                ActivityCompat.requestPermissions(
                    NAVmobileApplication.dMSApplication.appManager.mainActivity,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    200
                )
            } else {
                //Request for permission
                ActivityCompat.requestPermissions(
                    NAVmobileApplication.dMSApplication.appManager.mainActivity,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    200
                )
            }

            // The caller treats false as "handled, do nothing", returning true without a callback.
            return false
        }
        return true
    }
}
