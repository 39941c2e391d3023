/*
 * Checks the contacts commands: without READ_CONTACTS the first call asks for it with request code
 * 200 and gives no answer within 200 ms, and once the permission is granted both commands answer
 * that they are not supported.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneContactsJsPluginTest : PluginTestSupport() {
    @Test
    fun contactsAskForPermissionThenAnswerUnsupported() {
        assertEquals("none", exec("findContacts", "{}", 200))
        assertEquals(200, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals("err:findContact command is not supported", exec("findContacts", "{}"))
        assertEquals("err:addContact command is not supported", exec("addContacts", "{}"))
    }
}
