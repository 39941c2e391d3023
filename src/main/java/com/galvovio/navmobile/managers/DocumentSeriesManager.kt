/*
 * Stores a document-series string in docseries.cfg under the root config folder and reads it back,
 * using the application's file manager for both. Saving and loading swallow their exceptions.
 * Loading falls back to an empty JSON-style array and unwraps a quoted, escaped form of the stored
 * text.
 */
package com.galvovio.navmobile.managers

import android.util.Log
import com.galvovio.navmobile.NAVmobileApplication
import java.io.File

class DocumentSeriesManager {

    @JvmName("saveDocSeries")
    fun saveDocSeries(series: String) {
        try {
            // Overwrites the file on each call. Errors are only logged, so callers get no signal
            // that the save failed.
            NAVmobileApplication.getDMSApplication().getFileManager().save(ConfigurationManager.ROOT_CONFIG_FOLDER + "/docseries.cfg", series)
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
        }

    }

    @JvmName("loadDocSeries")
    fun loadDocSeries(): String {
        // Returned unchanged when the file is absent or loading throws.
        var m_objDocSries = "[]"
        val docSeriesFile = File(ConfigurationManager.ROOT_CONFIG_FOLDER + "/docseries.cfg")
        if (docSeriesFile.exists()) {
            try {
                var sReturn = NAVmobileApplication.getDMSApplication().getFileManager().load(ConfigurationManager.ROOT_CONFIG_FOLDER + "/docseries.cfg")
                // Every backslash is removed, then at most one quote at each end, so
                // "[{\"id\":1}]" becomes [{"id":1}].
                sReturn = sReturn.replace("\\", "")

                if(sReturn.startsWith("\"")){
                    sReturn = sReturn.substring(1)
                }
                if(sReturn.endsWith("\"")){
                    sReturn = sReturn.substring(0, sReturn.length -1)
                }

                m_objDocSries = sReturn
            } catch (ex: Exception) {

                LogManager.error("loadDocSeries err", ex.message.toString())
            }

        }

        return m_objDocSries
    }

}
