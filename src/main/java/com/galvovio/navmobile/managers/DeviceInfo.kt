/*
 * Builds a flat XML report of device and app details: a sysinfo element holding self-closing info
 * entries, each with a category, name and value attribute. retrieveDeviceEnvAsXml wraps only the
 * Environment entries, while getDeviceInfoXml appends six section helpers in a fixed order. Each
 * helper returns a string of entries built through addSysInfoValue, which escapes the value with
 * escapeXmlAttr. Nothing is cached, so every call reads current values from Build, the package
 * manager and the app's managers.
 */
package com.galvovio.navmobile.managers

import android.os.Build
import android.util.Log
import com.galvovio.navmobile.NAVmobileApplication
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DeviceInfo {

    /**
     * Walks interfaces, and the addresses on each, in the order the platform lists them. It
     * returns the first address that is not loopback, IPv4 or IPv6, whichever comes first, or null
     * if none is found.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            // The failure is logged and the method falls through to null, which addSysInfoValue
            // writes as the text null.
            LogManager.error(ex.toString())
        }

        return null
    }

    /**
     * Has no try block, unlike getDeviceInfoXml, so an exception from the environment helper
     * reaches the caller.
     */
    @JvmStatic
    fun retrieveDeviceEnvAsXml(app: NAVmobileApplication): String {
        var information = ""
        information += "<sysinfo>"
        information += setEnvironmentDataAsXML(app)
        information += "</sysinfo>"
        return information
    }

    private fun getPackageVersion(): String {
        var version: String
        try {
            val context = NAVmobileApplication.getAppContext()
            // The !! turns a missing versionName into an exception, so that case reaches the catch
            // and reports N.A. like any other lookup failure.
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
            LogManager.error("DeviceInfo getPackageVersion err", e.message?:"")
            version = "N.A."
        }

        return version
    }

    /**
     * Values are escaped for use in an attribute, and a null value is written as the text null.
     */
    private fun addSysInfoValue(category: String, name: String, value: String?): String {
        return "<info category=\"" + category + "\" name=\"" + name + "\" value=\"" + escapeXmlAttr(value.toString()) + "\"/>"
    }

    private fun escapeXmlAttr(text: String): String {
        // Ampersand must be replaced first; otherwise the ampersands added by later replacements
        // would be escaped again, turning a<b into a&amp;lt;b instead of a&lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
    }

    @JvmStatic
    fun getDeviceInfoXml(app: NAVmobileApplication): String {
        var xmlInfo: String
        // If any section helper throws, the partly built string is dropped. The catch then starts
        // over with a short list read only from Build and the package, without touching the
        // security or configuration managers.
        try {
            xmlInfo = "<sysinfo>"

            xmlInfo += setEnvironmentDataAsXML(app)
            xmlInfo += setMemoryDataAsXML()
            xmlInfo += setCPUDataAsXML()
            xmlInfo += setNetworkDataAsXML()
            xmlInfo += setNavMobileDataAsXML(app)
            xmlInfo += setSyncStatDataAsXML()
            xmlInfo += "</sysinfo>"
        } catch (ex: Exception) {
            LogManager.info("DeviceInfo getDeviceInfoXml failed, return default values")
            LogManager.error("DeviceInfo getDeviceInfoXml err", ex.message?:"")
            xmlInfo = "<sysinfo>"
            xmlInfo += addSysInfoValue("Environment", "Platform Name", "Android")

            xmlInfo += addSysInfoValue("Environment", "OS Version", Build.VERSION.RELEASE)

            xmlInfo += addSysInfoValue("Environment", "OEM", Build.DEVICE)
            xmlInfo += addSysInfoValue("Environment", "PRODUCT", Build.PRODUCT)
            xmlInfo += addSysInfoValue("NavMobile", "Version", getPackageVersion())
            xmlInfo += "</sysinfo>"
        }

        return xmlInfo
    }

    private fun setEnvironmentDataAsXML(app: NAVmobileApplication): String {
        var xmlInfo = ""

        // One Date is formatted twice, so both timestamps describe the same instant. formatGMT is
        // pinned to GMT while format uses the default time zone, so 12:00:00 GMT shows as 14:00:00
        // under a UTC+2 default.
        val utcDate = Date()
        val formatGMT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatGMT.timeZone = TimeZone.getTimeZone("GMT")

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        xmlInfo += addSysInfoValue("Environment", "Platform", "Android")

        xmlInfo += addSysInfoValue("Environment", "OS Version", Build.VERSION.RELEASE)
        xmlInfo += addSysInfoValue("Environment", "Ticks", "0")
        xmlInfo += addSysInfoValue("Environment", "User Name", app.getSecurityManager().currentUser)
        xmlInfo += addSysInfoValue("Environment", "DateTimeGMT", formatGMT.format(utcDate))
        xmlInfo += addSysInfoValue("Environment", "DateTime", format.format(utcDate))
        // Reports the default zone's long display name in the default locale, not a numeric
        // offset.
        xmlInfo += addSysInfoValue("Environment", "TimeZone", Calendar.getInstance().timeZone.displayName)
        xmlInfo += addSysInfoValue("Environment", "Device Id", app.configManager.deviceId)

        xmlInfo += addSysInfoValue("Environment", "OEM", Build.DEVICE)
        xmlInfo += addSysInfoValue("Environment", "PRODUCT", Build.PRODUCT)
        xmlInfo += addSysInfoValue("Environment", "MODEL", Build.MODEL)
        xmlInfo += addSysInfoValue("Environment", "BRAND", Build.BRAND)
        return xmlInfo
    }

    private fun setMemoryDataAsXML(): String {
        var xmlInfo = ""

        xmlInfo += addSysInfoValue("Memory", "Total Physical", "0")
        xmlInfo += addSysInfoValue("Memory", "Total Virtual", "0")
        xmlInfo += addSysInfoValue("Memory", "Available Physical", "0%")
        xmlInfo += addSysInfoValue("Memory", "Available Virtual", "0")
        xmlInfo += addSysInfoValue("Memory", "Program", "0")
        xmlInfo += addSysInfoValue("Memory", "Storage", "0")
        xmlInfo += addSysInfoValue("Memory", "Load", "0")
        return xmlInfo
    }

    private fun setCPUDataAsXML(): String {
        var xmlInfo = ""

        // Build.CPU_ABI gives a single ABI string for the device.
        xmlInfo += addSysInfoValue("CPU", "Architecture", Build.CPU_ABI)
        xmlInfo += addSysInfoValue("CPU", "Type", "1")
        xmlInfo += addSysInfoValue("CPU", "Level", "2")
        xmlInfo += addSysInfoValue("CPU", "Revision", "3")
        return xmlInfo
    }

    private fun setNetworkDataAsXML(): String {
        var xmlInfo = ""

        xmlInfo += addSysInfoValue("Network", "Host name", Build.HOST)
        // Written as the text null when getLocalIpAddress finds no non-loopback address or hits a
        // SocketException.
        xmlInfo += addSysInfoValue("Network", "IP Address", getLocalIpAddress())
        xmlInfo += addSysInfoValue("Network", "IsConnected", "True")
        return xmlInfo
    }

    private fun setNavMobileDataAsXML(app: NAVmobileApplication): String {
        var xmlInfo = ""

        xmlInfo += addSysInfoValue("NavMobile", "Version", getPackageVersion())
        xmlInfo += addSysInfoValue("NavMobile", "ExePath", "default")
        xmlInfo += addSysInfoValue("NavMobile", "DataPath", ConfigurationManager.DATABASE_FILE_PATH) //database path
        xmlInfo += addSysInfoValue("NavMobile", "Sync String", app.configManager.baseServerUrl)

        xmlInfo += addSysInfoValue("NavMobile", "AutoBackup", "False")
        // Value is passed through as returned by the configuration manager, escaped like every
        // other value.
        xmlInfo += addSysInfoValue("NavMobile", "Modules", app.configManager.deployedPackagesVersions)
        xmlInfo += addSysInfoValue("NM Agent", "Enabled", "True")
        return xmlInfo
    }

    private fun setSyncStatDataAsXML(): String {
        var xmlInfo = ""

        xmlInfo += addSysInfoValue("SyncStat", "ObjectsSent", "0")
        xmlInfo += addSysInfoValue("SyncStat", "BytesRecv", "0")
        xmlInfo += addSysInfoValue("SyncStat", "ObjectsRecv", "0")
        xmlInfo += addSysInfoValue("SyncStat", "SyncSeconds", "0")
        return xmlInfo
    }
}
