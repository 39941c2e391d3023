package com.galvovio.navmobile.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import com.galvovio.navmobile.Constants
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.serverclient.ServerClientFactory
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

object Utils {

    /**
     * Dynamic feature module of each fiscal device type (FiscalDevice.type): the module's name,
     * its IFiscalPrintManager class and the preference flag set when it is installed.
     */
    private val fiscalDeviceFeatures: Map<String, Map<String, String>> = mapOf(
        "SY46" to feature("Synergy_SY46_PrinterSupport", "com.galvovio.navmobile.synergysy46.Synergy_SY46_Impl"),
        "N18" to feature(
            "MirivoFMP10_BG_N18_PrinterSupport",
            "com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport.PrintManagerFMP10_BG_N18"
        ),
        "MW" to feature("MirivoFMP350_MW_PrinterSupport", "com.galvovio.datecsfmp350_mw_printersupport.PrintManager_FMP350"),
        "Tremol" to feature("TremolFiscalPrinter", "com.galvovio.navmobile.tremolfiscalprinter.TremolPrintManagerImpl")
    )

    private fun feature(name: String, className: String) = mapOf(
        Constants.DYN_FEATURE_NAME_SETTING to name,
        Constants.DYN_FEATURE_CLASSNAME_SETTING to className,
        Constants.DYN_FEATURE_PREFERENCE_SETTING to name
    )

    /** The module entries for the device type; empty for an unknown type. */
    @JvmStatic
    fun getDynamicFeatureValuesFromDevice(type: String): Map<String, String> {
        return fiscalDeviceFeatures[type] ?: emptyMap()
    }

    @JvmStatic
    fun getAppVersion(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "N/A"
    }

    @JvmStatic
    fun getWebViewVersion(context: Context): String {
        return WebView.getCurrentWebViewPackage()?.versionName ?: "N/A"
    }

    /** Upper-case hex, two digits per byte. */
    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(String.format("%02X", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    @JvmStatic
    fun copyFile(source: File, target: File) {
        source.copyTo(target, true)
    }

    /** The first non-loopback address of the device (IPv4 when useIPv4), or "" when there is none. */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        for (intf in NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()) {
            for (addr in intf.inetAddresses.toList()) {
                if (!addr.isLoopbackAddress && (addr is Inet4Address) == useIPv4) {
                    return addr.hostAddress?.substringBefore('%') ?: ""
                }
            }
        }
        return ""
    }

    /** The file path of a picked Uri: its path for file Uris, else the provider's data column (null when it has none). */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index)
            }
        }
        return null
    }

    /** Packets and files not yet sent to the server or the cloud. */
    @JvmStatic
    fun getPendingSyncFileCount(ctx: NAVmobileApplication): Int {
        val server = ServerClientFactory.createClient(ctx)
        return server.pendingPackets.size + server.drPendingPackets.size + server.drPendingFiles.size
    }
}
