/*
 * Exercises the task context store. An item set by key is read back single-quoted, with an
 * apostrophe escaped as \'. After removal, a set without a value or a clear, the key reads back as
 * null. Requests that carry no key take the error callback with the JSON library's missing-key
 * message.
 */
package com.galvovio.navmobile.jsCommandPlugins

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskContextJsPluginTest : PluginTestSupport() {
    @Test
    fun itemsAreStoredReadRemovedAndCleared() {
        assertEquals("ok:{}", exec("ctxSetItem", """{"key":"order","value":"SO-1"}"""))
        assertEquals("ok:'SO-1'", exec("ctxGetItem", """{"key":"order"}"""))
        exec("ctxSetItem", """{"key":"note","value":"it's"}""")
        assertEquals("ok:'it\\'s'", exec("ctxGetItem", """{"key":"note"}"""))
        assertEquals("ok:{}", exec("ctxRemoveItem", """{"key":"order"}"""))
        // A removed key is not an error: the read succeeds with null.
        assertEquals("ok:null", exec("ctxGetItem", """{"key":"order"}"""))
        exec("ctxSetItem", """{"key":"a","value":"1"}""")
        assertEquals("ok:{}", exec("ctxSetItem", """{"key":"a"}""")) // no value removes the item
        assertEquals("ok:null", exec("ctxGetItem", """{"key":"a"}"""))
        exec("ctxSetItem", """{"key":"b","value":"2"}""")
        assertEquals("ok:{}", exec("ctxClear"))
        assertEquals("ok:null", exec("ctxGetItem", """{"key":"b"}"""))
    }

    @Test
    fun missingKeyTakesTheErrorCallback() {
        assertEquals("err:No value for key", exec("ctxGetItem", "{}"))
        assertEquals("err:No value for key", exec("ctxRemove", "{}"))
    }
}
