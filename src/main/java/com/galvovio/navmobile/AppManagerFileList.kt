/*
 * Lists the entries of a named folder under the local base directory and returns them to a web
 * view as a JSON array of base-relative paths. Parsing, the containment check and the file work
 * run on the IO dispatcher. The success or error callback then runs on Main.
 */
package com.galvovio.navmobile

import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppManager.fileList(args: String, view: IWebViewWrapper, commandId: String) {
    try {
        val folderFilesJson = JSONArray()
        withContext(Dispatchers.IO) {
            val json = JSONObject(args)
            val folderName = json.getString("folderName")
            val path = AsureLocalFSFolders()
            val folder = File("$path/$folderName")

            // Rejects a folderName such as "../other" whose resolved location lies outside the
            // base directory.
            if (!isInsideFolder(File("$path"), folder)) {
                throw IllegalArgumentException("Invalid folder name: $folderName")
            }

            if (!folder.exists()) {
                folder.mkdirs()
            }

            // listFiles gives null when the path is not a directory, which leaves the array empty.
            folder.listFiles()?.forEach {
                // With base "B", the entry "B/docs/a.txt" is sent as "docs/a.txt".
                folderFilesJson.put(it.path.replace("$path/", ""))
            }
        }

        withContext(Dispatchers.Main) {
            execSuccessJSCallback(view, commandId, folderFilesJson.toString())
        }
    } catch (e: Exception) {
        LogManager.error(e.message.toString())
        withContext(Dispatchers.Main) {
            execErrorJSCallback(view, commandId, e.message)
        }
    }
}

private fun isInsideFolder(base: File, target: File): Boolean {
    val basePath = base.canonicalFile
    // Canonical form resolves ".." and symlinks, so the walk up through parents compares real
    // locations, and a target equal to the base counts as inside.
    var current: File? = target.canonicalFile
    while (current != null) {
        if (current == basePath) {
            return true
        }
        current = current.parentFile
    }
    return false
}
