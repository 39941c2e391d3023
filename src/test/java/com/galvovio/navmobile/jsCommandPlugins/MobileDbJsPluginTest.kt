/*
 * Runs SQL through the execsql and fetchsql commands against the app's database file. Each test
 * creates that file empty at DATABASE_FILE_PATH when it needs one.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.database.sqlite.SQLiteDatabase
import com.galvovio.navmobile.managers.ConfigurationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MobileDbJsPluginTest : PluginTestSupport() {
    private fun createDatabaseFile() {
        File(ConfigurationManager.DATABASE_FILE_PATH).parentFile!!.mkdirs()
        // Opening with create and closing at once leaves an empty SQLite file for the app to open.
        SQLiteDatabase.openOrCreateDatabase(ConfigurationManager.DATABASE_FILE_PATH, null).close()
    }

    @Test
    fun rowsAreInsertedAndFetched() {
        createDatabaseFile()
        val ok = "ok:{\"success\":true, \"message\":\"\",\"response\":undefined}"
        assertEquals(ok, exec("execsql", """{"query":"CREATE TABLE item (no TEXT, qty INTEGER, price REAL)"}"""))
        // 'B''2' is SQL's escaped quote, so the row holds B'2; fetchsql returns it with <#SQ> and
        // leaves out the NULL price.
        assertEquals(ok, exec("execsql", """{"query":"INSERT INTO item VALUES ('A-1', 4, 2.5), ('B''2', 1, NULL)"}"""))
        assertEquals("ok:[{\"no\":\"A-1\",\"qty\":4,\"price\":2.5},{\"no\":\"B<#SQ>2\",\"qty\":1}]",
            exec("fetchsql", """{"query":"SELECT * FROM item ORDER BY no"}"""))
    }

    @Test
    fun badQueriesTakeTheCodesErrorPaths() {
        // Without the database file execsql still answers through the success callback, with
        // success false.
        assertTrue(exec("execsql", """{"query":"SELECT 1"}""").startsWith("ok:{\"success\":false")) // no database file yet
        createDatabaseFile()
        assertTrue(exec("fetchsql", """{"query":"SELECT * FROM missing"}""").startsWith("err:no such table: missing"))
        assertEquals("err:No value for query", exec("fetchsql", "{}"))
    }
}
