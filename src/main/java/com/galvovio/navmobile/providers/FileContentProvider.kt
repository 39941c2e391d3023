/*
 * Serves files from the app's cache directory to other apps as read-only descriptors and refuses
 * every other provider operation. openFile maps a content URI to the cache file named by its last
 * path segment, and any error on that path is logged and turned into a null result rather than
 * thrown.
 */
package com.galvovio.navmobile.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.galvovio.navmobile.R
import java.io.File

class FileContentProvider : ContentProvider() {
    private var parcel: ParcelFileDescriptor? = null
    override fun onCreate(): Boolean {
        return true
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        try {
            parcel = null
            val uriStr = uri.toString() as String
            // the decoded last segment is checked as well, since encoded dots pass the raw check
            if (uriStr.contains("..") || uri.lastPathSegment?.contains("..") == true) {
                throw UnsupportedOperationException("Invalid path")
            }
            // Only the last segment names the file, so a URI ending in /a/b/map.pdf opens
            // <cacheDir>/map.pdf; the file is always opened read-only whatever mode the caller
            // asked for.
            val localParcel = ParcelFileDescriptor.open(File(context?.cacheDir?.getAbsolutePath()+'/'+uri.lastPathSegment), ParcelFileDescriptor.MODE_READ_ONLY)
            return localParcel
        } catch (e: Exception) {
            // This also catches the invalid-path exception above, so a rejected URI yields null
            // just like a missing file.
            Log.e("Exception",e.toString())
            return null
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?
    ): Int {
        // The message comes from a string resource; with no attached context it is null.
        throw UnsupportedOperationException(context?.getString(R.string.err_msg_file_content_not_supported))
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException(context?.getString(R.string.err_msg_file_content_not_supported))
    }

    override fun insert(uri: Uri, contentvalues: ContentValues?): Uri? {
        throw UnsupportedOperationException(context?.getString(R.string.err_msg_file_content_not_supported))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException(context?.getString(R.string.err_msg_file_content_not_supported))
    }

    override fun update(uri: Uri, contentvalues: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException(context?.getString(R.string.err_msg_file_content_not_supported))
    }
}
