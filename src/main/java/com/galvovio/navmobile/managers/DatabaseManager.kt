/*
 * Runs raw SQL against the SQLite file at ConfigurationManager.DATABASE_FILE_PATH and returns
 * results as JSON text. The database is copied in from another file rather than built through the
 * helper, which is why onCreate and onUpgrade are empty. fetchSql and execSql each open the file
 * if it exists and close it in finally, so no connection stays open between calls. Both are
 * synchronized on the instance. The class also keeps a free-form eta string in dbeta.cfg under the
 * config folder.
 */
package com.galvovio.navmobile.managers

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DatabaseManager : SQLiteOpenHelper(NAVmobileApplication.appContext, ConfigurationManager.DATABASE_FILE_NAME, null, 2) {
    /**
     * Non-null only while a call is running: openDataBase sets it and close() clears it.
     */
    private var database: SQLiteDatabase? = null
    private val context: NAVmobileApplication = NAVmobileApplication.DMSApplication

    // ===========================================================
    // Properties
    // ===========================================================
    var databaseEta: String?
        get() {
            val file = File(ConfigurationManager.ROOT_CONFIG_FOLDER + "/dbeta.cfg")
            if (file.exists()) {
                val filePath = file.absolutePath
                val fileManager = context.fileManager
                return fileManager.load(filePath)
            }
            return ""
        }
        set(eta) {
            val file = File(ConfigurationManager.ROOT_CONFIG_FOLDER + "/dbeta.cfg")
            val filePath = file.absolutePath
            val fileManager = context.fileManager
            fileManager.save(filePath, eta.toString())
        }

    /**
     * Checks only that the file exists, not that it is a valid database. dataBaseExists below
     * makes the same check.
     */
    fun checkDataBase(): Boolean {
        val databasePath: String = ConfigurationManager.DATABASE_FILE_PATH
        val file = File(databasePath)
        return file.exists()
    }

    val dataBaseExists: Boolean
        get() {
            val databasePath: String = ConfigurationManager.DATABASE_FILE_PATH
            val file = File(databasePath)
            return file.exists()
        }

    @Throws(IOException::class)
    fun copyDataBase(sourcePath: String?) {
        val myInput: InputStream = FileInputStream(sourcePath)
        val databasePath: String = ConfigurationManager.DATABASE_FILE_PATH
        val rootFolder = File(ConfigurationManager.ROOT_DB_FOLDER)
        if (!rootFolder.exists()) {
            rootFolder.mkdirs()
        }
        val myOutput: OutputStream = FileOutputStream(databasePath)
        val buffer = ByteArray(1024)
        var length: Int
        // read returns -1 at end of stream, and the loop stops on any value that is not positive.
        while (myInput.read(buffer).also { length = it } > 0) {
            myOutput.write(buffer, 0, length)
        }
        myOutput.flush()
        myOutput.close()
        myInput.close()
    }

    @Throws(Exception::class)
    private fun openDataBase() {
        // Throws a localised message when the file is missing; otherwise it reuses a handle that
        // is already open. The flags open the file read-write and skip localized collator setup.
        if (!checkDataBase()) throw Exception(context.getString(R.string.err_msg_mobile_db_not_found))
        if (database == null) {
            database = SQLiteDatabase.openDatabase(
                ConfigurationManager.DATABASE_FILE_PATH, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS
            )
        }
    }

    @Synchronized
    override fun close() {
        if (database != null) {
            if (database != null) database!!.close()
            database = null
        }
        super.close()
    }

    @Throws(Exception::class)
    @Synchronized
    fun fetchSql(sql: String): String {
        var cursor: Cursor? = null
        return try {
            openDataBase()
            cursor = if (database != null) database!!.rawQuery(sql, null) else null
            val dr = JSONArray()
            if (cursor != null && cursor.count > 0) {
                val fieldNames = cursor.columnNames
                while (cursor.moveToNext()) {
                    val obj = JSONObject()
                    for (i in fieldNames.indices) {
                        val fieldName = cursor.getColumnName(i)
                        when (cursor.getType(i)) {
                            // getInt reads 32 bits, so integers outside the Int range do not come
                            // through intact.
                            Cursor.FIELD_TYPE_INTEGER -> obj.put(fieldName, cursor.getInt(i))
                            // JSONObject.put with a null value removes the mapping, so NULL cells
                            // are left out of the row object. For duplicate column names, a later
                            // non-null value overwrites an earlier one, but a later null never
                            // erases it.
                            Cursor.FIELD_TYPE_NULL -> if (!obj.has(fieldName)) obj.put(fieldName, null)
                            Cursor.FIELD_TYPE_FLOAT -> obj.put(fieldName, cursor.getDouble(i))
                            Cursor.FIELD_TYPE_STRING -> {
                                val fieldValue = cursor.getString(i)
                                if (fieldValue != null) {
                                    // Read once for every non-null text cell. Only the exact text
                                    // "true" keeps line breaks as markers.
                                    val allowSpecialCharsInDB =
                                        context.webModuleSettings.getSetting("allowSpecialCharsInDB")
                                    var resultingString = fieldValue
                                    // Backslashes, double quotes and braces become spaces and
                                    // single quotes become <#SQ>, so a reader has to reverse the
                                    // marker to recover the text.
                                    resultingString = resultingString.replace("\\", " ")
                                    resultingString = resultingString.replace("\"", " ")
                                    resultingString = resultingString.replace("'", "<#SQ>")
                                    resultingString = resultingString.replace("{", " ")
                                    resultingString = resultingString.replace("}", " ")
                                    resultingString = if (allowSpecialCharsInDB == "true") {
                                        resultingString.replace("\n".toRegex(), "<#NL>")
                                            .replace("\r".toRegex(), "<#CR>")
                                    } else {
                                        resultingString.replace("\n".toRegex(), " ")
                                            .replace("\r".toRegex(), " ")
                                    }
                                    obj.put(fieldName, resultingString)
                                } else if (!obj.has(fieldName)) {
                                    obj.put(fieldName, null)
                                }
                            }

                            // Blob contents are never exported; blob columns are left out like
                            // NULLs.
                            Cursor.FIELD_TYPE_BLOB -> if (!obj.has(fieldName)) obj.put(fieldName, null)
                        }
                    }
                    dr.put(obj)
                }
            }
            if (cursor != null) cursor.close()
            dr.toString()
        } catch (e: Exception) {
            // The error is logged and rethrown to the caller, and the finally block still closes
            // the database.
            LogManager.error("fetch db error: " + e.message)
            throw e
        } finally {
            close()
        }
    }

    @Synchronized
    fun execSql(sql: String?): String {
        return try {
            openDataBase()
            // execSQL runs a single statement and returns no rows.
            database?.execSQL(sql)
            "{\"success\":true, \"message\":\"\",\"response\":undefined}"
        } catch (e: Exception) {
            LogManager.error("execsql db error: " + e.message)
            "{\"success\":false, \"message\":\"" + e.message + "\",\"response\":undefined}"
        } finally {
            close()
        }
    }

    // ===========================================================
    // Database
    // ===========================================================
    override fun onCreate(db: SQLiteDatabase) {}
    /**
     * fetchSql and execSql open the file directly instead of through the helper's getters, so
     * these callbacks and the version number passed to the helper are not used on that path.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
