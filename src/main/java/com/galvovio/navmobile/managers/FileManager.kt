/*
 * Wraps java.io calls to read, write, append, copy, list and delete files, to build paths under
 * the app's local file system folder and external storage, and to pack pending files into a zip
 * for synchronization. The only instance state is the configuration manager, which decides whether
 * the local folder ends in "/sys". getLocalFilePath goes through createLocalFSFolders and
 * getLocalFSFolder, so the folder exists before a path inside it is returned. deleteLocalAppFiles
 * removes that same folder through the recursive delete. Most failures reach the caller as
 * IOException; deleteLocalAppFiles only logs them.
 */
package com.galvovio.navmobile.managers

import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.JavascriptInterface
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.MainActivity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class FileManager {
    /**
     * Read once when the manager is built and used only by getLocalFSFolder to pick the "/sys"
     * subfolder.
     */
    private var cfgManager = NAVmobileApplication.DMSApplication.configManager

    /**
     * Save content to file
     *
     * @param filePath
     * @param content
     * @param deleteExistingFile
     */
    @Throws(IOException::class)
    fun save(filePath: String, content: String, deleteExistingFile: Boolean = false) {
        val newFile = File(filePath)
        val parent = newFile.parent // get the folders

        // parent is null for a bare name such as "a.txt", so no folders are made in that case; a
        // failed mkdirs is not reported here and shows up later when the stream is opened.
        parent?.let {
            File(parent).mkdirs()
        }

        if (deleteExistingFile) {
            newFile.delete()
        }

        val myFile = File(filePath)

        // The stream is opened without the append flag, so any earlier content is replaced. The
        // writer uses the platform default charset, while appendContentToFile names UTF-8
        // explicitly.
        val osw = OutputStreamWriter(FileOutputStream(myFile))
        osw.write(content)
        osw.flush()
        osw.close()
    }

    /**
     * Append some content followed by a new line to the
     *  file, creating it if it does not exist
     *
     * @param filePath
     * @param content
     */
    @Throws(IOException::class)
    fun appendContentToFile(filePath: String, content: String) {
        val file = File(filePath)

        if (!file.exists()) {
            // createNewFile does not create missing parent folders; a missing parent makes it
            // throw IOException.
            file.createNewFile()
        }

        //true = append file
        val osw = OutputStreamWriter(FileOutputStream(file, true), Charset.forName("UTF-8"))

        // Each call adds exactly one "\n", so appending "a" and then "b" leaves "a\nb\n" in the
        // file.
        osw.append(content)
            .append("\n")
            ?.flush()

        osw.close()
    }

    /**
     * Load content of the file
     *
     * @param filePath
     */
    @Throws(IOException::class)
    fun load(filePath: String): String {
        val file = File(filePath)

        if (!file.exists()) {
            LogManager.error("load file err", file.name + " doesn't exist ")
            throw IOException(file.name + " " + NAVmobileApplication.DMSApplication.getString(R.string.err_msg_file_doesnt_exist))
        } else {
            // Check file limit
            val stream = FileInputStream(file)
            val context = NAVmobileApplication.appContext
            // Taken before reading and used both for the size limit and as the exact number of
            // bytes expected.
            val fileSizeInBytes = file.length()

            // files larger than 1 GiB are not loaded
            if (fileSizeInBytes > 1024L * 1024 * 1024) {
                LogManager.error("load file err", file.name + " file size: " + fileSizeInBytes + " ")
                stream.close()

                throw IOException(context.resources.getString(R.string.err_msg_large_file))

            } else {
                // File content read
                val size32 = fileSizeInBytes.toInt()
                val bytes = ByteArray(size32)

                var it: Int
                var offset: Int

                offset = 0
                // read may return fewer bytes than asked, so the loop advances offset until the
                // buffer is full or read returns -1. A 10-byte file read as 6 and then 4 bytes
                // ends with offset 10.
                while (offset < size32) {
                    it = stream.read(bytes, offset, size32 - offset)
                    if (it < 0) break
                    offset += it
                }

                stream.close()

                // A short count means the stream ended before the length taken earlier, for
                // example when the file shrank meanwhile.
                if (offset < size32) {
                    LogManager.error("load file err", file.name + " offset: " + offset + " bytes read: " + size32)
                    throw IOException(context.resources.getString(R.string.err_msg_file_not_read) + file.name)
                }

                // A decoder from newDecoder reports malformed input instead of replacing it, so
                // invalid UTF-8 throws a CharacterCodingException, which is an IOException.
                return Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            }
        }
    }

    /**
     * Verify existence of the specified file
     *
     * @param filePath
     */
    fun exists(filePath: String): Boolean {
        val file = File(filePath)
        return file.exists()
    }

    /**
     * Delete file, or folder with its content
     *
     * @param filePath
     */
    fun delete(filePath: String) {
        val rootPath = File(filePath)

        // A missing path does nothing. For a plain file listFiles returns null, so only the final
        // delete runs.
        if (rootPath.exists()) {
            val files = rootPath.listFiles()

            if (files != null && files.isNotEmpty()) {
                for (file: File in files) {
                    // Subfolders are emptied depth-first before file.delete, because a folder must
                    // be empty to be removed. Results of delete are ignored, so a failed removal
                    // is silent.
                    if (file.isDirectory) delete(file.absolutePath)

                    file.delete()
                }
            }

            rootPath.delete()
        }
    }

    /**
     * Returns the absolute path of the file
     *
     * @param fileName
     */
    fun getLocalFilePath(fileName: String): String {
        // Called before the prefix check, so the local folder is created even for "res:" names.
        val path = createLocalFSFolders()

        return if (fileName.startsWith("res:"))
            // The 4 characters of "res:" are dropped, so "res:img/a.png" becomes ROOT_WEB_FOLDER +
            // "/img/a.png".
            ConfigurationManager.ROOT_WEB_FOLDER + "/" + fileName.substring(4, fileName.length)
        else
            "$path/$fileName"
    }

    /**
     * Adds local filesystem folder if not exist
     *
     */
    fun createLocalFSFolders(): String {
        val dir = File(getLocalFSFolder())

        // The path is returned whether or not mkdirs succeeded.
        if (!dir.exists()) dir.mkdirs()

        return getLocalFSFolder()
    }

    /**
     * Getter for local filesystem folder path
     *
     * localFS is different for system and business app
     */
    @JavascriptInterface
    fun getLocalFSFolder(): String {
        // Exposed to WebView JavaScript through JavascriptInterface. Gives filesDir +
        // "/localfs/sys" for the system app and filesDir + "/localfs" otherwise.
        val fullPath = NAVmobileApplication.appContext.filesDir.path +
                "/localfs" + (if (cfgManager.isCurrentAppSystem()) "/sys" else "")

        return fullPath
    }

    /**
     * Returns the list of files present in the given directory
     * Path have to be an absolute path
     *
     * @param fullPath
     */
    fun getFolderContent(fullPath: String): Array<String> {
        val list = ArrayList<String>()
        val folderFile = File(fullPath)

        // A missing folder is created, so a new path yields an empty array instead of an error.
        if (!folderFile.exists()) folderFile.mkdirs()

        val files = folderFile.listFiles()

        // listFiles returns null when the path is not a readable folder; the result is then empty.
        // The order of entries is not sorted here.
        if (files != null) {
            for (file in files) {
                list.add(file.absolutePath)
            }
        }

        return list.toTypedArray()
    }

    /**
     * Returns the json array of files present in the given directory as string
     *
     * @param fullPath
     */
    fun getFolderContentAsJSONArrayString(fullPath: String): String {
        // Unlike getFolderContent, no folder is created; a missing folder gives "[]".
        val files = File(fullPath).listFiles()

        var stringArray = "["

        if (files != null) {
            for (i in files.indices) {
                // The "fullPath/" prefix is removed and each name is wrapped in single quotes, so
                // a folder holding a.txt and b yields "['a.txt','b']".
                stringArray += "'" + files[i].path.replace("$fullPath/", "") + "'"

                if (i < files.size - 1) stringArray += ","
            }
        }

        stringArray += "]"

        return stringArray
    }

    /**
     * Copies the content of sourceFile to destFile
     * Creates destFile if it does not exist
     *
     * @param sourceFile File to copy from
     * @param destFile File to copy to
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: File?, destFile: File) {
        //create output file if it doesn't exist
        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        val source = FileInputStream(sourceFile).channel
        try {
            // The destination stream is opened without the append flag, so an existing destFile is
            // overwritten.
            val destination = FileOutputStream(destFile).channel
            try {
                val count: Long = source.size()
                var position: Long = 0
                // transferFrom may move fewer bytes than requested, so position advances until it
                // reaches count. An empty source gives count 0; the loop runs once, transfers
                // nothing and exits.
                do {
                    position += destination.transferFrom(source, position, count - position)
                } while (position < count)
            } finally {
                // Channels are closed in nested finally blocks, destination first, so each is
                // closed even when the copy throws.
                destination.close()
            }
        } finally {
            source.close()
        }
    }

    /**
     * Used to create an Image File in the snapshots folder of the external files of the application
     *
     * @param mainActivity
     * @param optionalTag
     */
    @Throws(Exception::class)
    fun createImageFileInPublicDirectory(mainActivity: MainActivity, optionalTag: String?) : File {
        // Locale.US keeps the digits ASCII. The name is IMG_<timestamp>_<tag>.jpg with a tag and
        // IMG_<timestamp>.jpg without one; only the path is returned, the image file itself is not
        // created.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "IMG_" + (if (optionalTag != null) {
            "${timeStamp}_${optionalTag}"
        } else {
            timeStamp
        }) + ".jpg"

        val storageDir = NAVmobileApplication.appContext.getExternalFilesDir(null)

        val myDir = File(storageDir?.absolutePath, "dms")
        if (!myDir.exists()) myDir.mkdir()

        // Both branches build the same path; Paths is available only from API 26.
        val pathSnapshot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Paths.get(myDir.absolutePath, "snapshots").toString()
        } else {
            myDir.absolutePath + "/snapshots"
        }

        val myDirSnapshots = File(pathSnapshot)
        if (!myDirSnapshots.exists()) myDirSnapshots.mkdir()

        return File(myDirSnapshots, imageFileName)
    }

    /**
     * Returns the full path of the file inside the "dms" folder of the external storage.
     * Without a folder part in filePath, the "DynamicsMobile" folder is used.
     *
     * @param filePath
     */
    @Throws(IOException::class)
    fun getExternalFilePath(filePath: String) : String {
        var fileName: String = filePath

        // The last segment is the file name and the others form the folder. "reports/q1/a.csv"
        // gives "<external storage>/dms/reports/q1/a.csv", while "a.csv" gives "<external
        // storage>/dms/DynamicsMobile/a.csv".
        val parts = filePath.split("/".toRegex()).toTypedArray()

        if (parts.isNotEmpty()) {
            fileName = parts[parts.size - 1]
        }

        var filePathComplete = ""

        for (i in parts.indices) {
            if (i < parts.size - 1)
                filePathComplete += parts[i] + "/"
        }

        if (filePathComplete == "")
            filePathComplete = "DynamicsMobile"

        val myDir = File(Environment.getExternalStorageDirectory(), "dms")

        // Only "dms" is created; the subfolders in the returned path are not.
        if (!myDir.exists())
            myDir.mkdir()

        val myDirWithSlash = File(myDir, filePathComplete)

        return myDirWithSlash.path + "/" + fileName
    }

    @Throws(IOException::class, JSONException::class)
    fun loadJsonFromFile(file: File): JSONObject {
        val fileReader: FileReader = FileReader(file)
        val bufReader: BufferedReader = BufferedReader(fileReader)

        val sb: java.lang.StringBuilder = java.lang.StringBuilder();
        // Lines are read one by one and each gets "\n" again, so original line endings are
        // normalized. FileReader uses the platform default charset.
        var line: String? = bufReader.readLine()

        while (line != null) {
            sb.append(line).append("\n");
            line = bufReader.readLine()
        }

        bufReader.close();

        val json = sb.toString()

        // Throws JSONException when the text is not a JSON object.
        return JSONObject(json)
    }

    /***
     * Delete app folder local fs
     *
     */
    @Synchronized
    fun deleteLocalAppFiles() {
       // Any failure is logged and swallowed. Synchronized locks on this instance, so concurrent
       // calls on the same manager run one after another.
       try {
            val appDir = File(getLocalFSFolder())
            delete(appDir.absolutePath)
       } catch (e: Exception) {
           Log.e("ERROR", e.message.toString())
       }
    }

    /**
     * Creates a compressed .zip file of the array of files, to use on synch
     *
     * @param filesLegacy
     * @param filesCloud
     * @param outputZipFilePath
     */
    fun createZipFile(
        filesLegacy: Array<String>,
        filesCloud: Array<String>,
        outputZipFilePath: String
    )  {
        var oz: ZipOutputStream? = null
        try {
            oz = ZipOutputStream(BufferedOutputStream(FileOutputStream(outputZipFilePath)))

            val app = NAVmobileApplication.DMSApplication

            // Used in legacy entry names. For user "user1" with an empty module code and file
            // "/x/orders.txt", the entry is "pending/USER1;SLA;;orders.txt".
            val login = app.securityManager.currentUser.uppercase(Locale.ROOT)
            val moduleCode = app.appManager.moduleCode.ifEmpty { "SLA" }

            // One 1 MiB buffer is shared by all entries, since each file is copied fully before
            // the next begins.
            val buffer = ByteArray(1024 * 1024)

            if (filesLegacy.isNotEmpty()) {
                val entry = ZipEntry("pending/")
                // The folder entry is written only when there are legacy files. putNextEntry
                // closes the previous entry, and a repeated entry name makes it throw
                // ZipException.
                oz.putNextEntry(entry)

                for (i in filesLegacy.indices) {
                    val fi: InputStream = FileInputStream(filesLegacy[i]);
                    val origin = BufferedInputStream(fi, 1024 * 1024)
                    try {
                    val name = filesLegacy[i].substring(filesLegacy[i].lastIndexOf("/") + 1)
                    val path = "pending/" + login + ";" + moduleCode + ";;" + name
                    val zipEntry = ZipEntry(path)

                    oz.putNextEntry(zipEntry);

                    var count: Int

                    while (origin.read(buffer, 0, 1024 * 1024).also { count = it } != -1) {
                        oz.write(buffer, 0, count)
                    }

                    } finally {
                    origin.close()
                    }
                }
            }

            if (filesCloud.isNotEmpty()) {
                val entry = ZipEntry("havana-pending/")
                oz.putNextEntry(entry)

                for (i in filesCloud.indices) {
                    val fi: InputStream = FileInputStream(filesCloud[i])
                    val origin = BufferedInputStream(fi, 1024 * 1024)
                    try {
                    val name = filesCloud[i].substring(filesCloud[i].lastIndexOf("/") + 1)
                    // Cloud files keep only their bare name, without user or module, under
                    // "havana-pending/".
                    val path = "havana-pending/$name"
                    val zipEntry = ZipEntry(path)

                    oz.putNextEntry(zipEntry)

                    var count: Int
                    while (origin.read(buffer, 0, 1024 * 1024).also { count = it } != -1) {
                        oz.write(buffer, 0, count)

                    }
                    } finally {
                    origin.close()
                    }
                }
            }

            // Closing here finishes the archive; the second close in finally has no effect on
            // success and covers the exception path.
            oz.close()

        } catch (e: Exception) {
            LogManager.error("Error when creating zip file")
            LogManager.error(e.message.toString())

            e.printStackTrace()
            // The exception is logged and rethrown unchanged, leaving a partly written archive at
            // outputZipFilePath.
            throw e
        } finally {
            try {
                oz?.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Returns file paths for a defaultWebLanguage module, either a language folder or root path
     *
     */
    fun retrieveDefaultWebModuleFolderPath() : String {
        val lang = AppLanguageManager.language
        var path = ConfigurationManager.ROOT_WEB_FOLDER + "/" + lang
        var f = File(path)

        val engPath = ConfigurationManager.ROOT_WEB_FOLDER + "/en"
        val englishFile = File(engPath)

        // Falls back from the language folder to "en", then to the web root. For language "de"
        // with no "de" folder but an "en" folder, the result is ROOT_WEB_FOLDER + "/en".
        if (!f.exists()) {
            path = if (englishFile.exists())
                engPath
            else
                ConfigurationManager.ROOT_WEB_FOLDER
        }

        return path
    }
}
