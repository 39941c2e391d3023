/*
 * Holds the label, package name, version, icon and PackageInfo of an installed package, plus a
 * process id supplied by the caller. getInfoFromPackageName fills these from PackageManager, or
 * returns null when the package is not found.
 */
package com.galvovio.navmobile.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

class ApkInfo {
    /**
     * The lateinit fields are set only by getInfoFromPackageName. Reading them on an instance
     * built directly throws UninitializedPropertyAccessException.
     */
    lateinit  var pname: String
    var versionCode: Int = 0
    lateinit  var versionName: String
    @JvmField
    var pid: Int = 0
    lateinit var appname: String
    lateinit var icon: Drawable
    lateinit var pInfo: PackageInfo

    companion object {

        @JvmStatic fun getInfoFromPackageName(pkgName: String, _pid: Int, mContext: Context): ApkInfo? {
            val ai: ApkInfo = ApkInfo()
            try {
                // GET_PERMISSIONS also fills the requested permissions in the stored PackageInfo,
                // so callers can read them from pInfo.
                val pinfo = mContext.packageManager.getPackageInfo(
                    pkgName,
                    PackageManager.GET_PERMISSIONS
                )
                ai.pid = _pid
                ai.appname = pinfo.applicationInfo.loadLabel(mContext.packageManager).toString()
                ai.pname = pinfo.packageName
                ai.versionName = pinfo.versionName
                ai.versionCode = pinfo.versionCode
                ai.icon = pinfo.applicationInfo.loadIcon(mContext.packageManager)
                ai.pInfo = pinfo
                return ai
            } catch (e: PackageManager.NameNotFoundException) {
            }
            // Reached only when NameNotFoundException was caught. Any other exception propagates
            // to the caller.
            return null
        }
    }

}
