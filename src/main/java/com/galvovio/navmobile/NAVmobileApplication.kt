/*
 * Creates the process-wide application object at startup, installs a default uncaught-exception
 * handler and builds one instance of each manager. The managers are kept in lateinit properties
 * that other code reaches through companion accessors such as NAVmobileApplication.dmsApp. The
 * companion reference is set before any manager is built. ConfigurationManager.initialize() runs
 * once every manager except PdfManager exists. Reading any lateinit here before onCreate has
 * assigned it throws UninitializedPropertyAccessException.
 */
package com.galvovio.navmobile

import android.content.Context
import android.content.res.Configuration

import com.google.android.play.core.splitcompat.SplitCompatApplication
import com.galvovio.navmobile.Sync.DmsSyncStatus
import com.galvovio.navmobile.activities.SignUpActivity
import com.galvovio.navmobile.handlers.NAVmobileDefaultExceptionHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.ContextStorage
import com.galvovio.navmobile.managers.DatabaseManager
import com.galvovio.navmobile.managers.DocumentSeriesManager
import com.galvovio.navmobile.managers.FileManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.managers.NAVmobileLocationManager
import com.galvovio.navmobile.managers.NetworkManager
import com.galvovio.navmobile.managers.PdfManager
import com.galvovio.navmobile.managers.SecurityManager
import com.galvovio.navmobile.managers.UserInterfaceManager
import com.galvovio.navmobile.managers.WebModuleSettings

class NAVmobileApplication : SplitCompatApplication() {

    override fun onCreate() {
        super.onCreate()

        // Assigned first so that code run by the constructors below can already reach this
        // instance through the companion accessors instead of hitting an unassigned lateinit.
        dMSApplication = this

        // Installed before the managers are built, so an uncaught exception thrown on this thread
        // by their constructors is routed to this handler.
        Thread.setDefaultUncaughtExceptionHandler(NAVmobileDefaultExceptionHandler())

        // init managers
        appManager = AppManager()
        configManager = ConfigurationManager()
        docSeriesManager = DocumentSeriesManager()
        databaseManager = DatabaseManager()
        contextStorage = ContextStorage()
        securityManager = SecurityManager()
        locationManager = NAVmobileLocationManager(this)
        uiManager = UserInterfaceManager()
        networkManager = NetworkManager()
        webModuleSettings = WebModuleSettings()
        synchronizationStatus = DmsSyncStatus()
        fileManager = FileManager()

        // Called only after the managers above are constructed, and PdfManager is created only
        // after this call returns.
        configManager.initialize()

        pdfManager = PdfManager()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LogManager.debug("Device configuration was changed")

        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        LogManager.debug("Device low memory")
        // Pending log entries are written out before the framework's own low-memory handling runs.
        LogManager.flushEntries()

        super.onLowMemory()
    }

    // Callers use both the property and the getter form; the @get:JvmName frees the getter's JVM name for it.
    @get:JvmName("appManager") lateinit var appManager: AppManager
    @get:JvmName("configManager") lateinit var configManager: ConfigurationManager
    lateinit var docSeriesManager: DocumentSeriesManager
    lateinit var pdfManager: PdfManager
    lateinit var databaseManager: DatabaseManager
    lateinit var contextStorage: ContextStorage
    @get:JvmName("fileManager") lateinit var fileManager: FileManager
    lateinit var uiManager: UserInterfaceManager
    /**
     * Nullable and assigned outside this class; SmsListener reads it and skips auto-enrollment
     * while it is null.
     */
    var signUpActivityIntance: SignUpActivity? = null
    @get:JvmName("networkManager") lateinit var networkManager: NetworkManager
    @get:JvmName("webModuleSettings") lateinit var webModuleSettings: WebModuleSettings
    @get:JvmName("synchronizationStatus") lateinit var synchronizationStatus: DmsSyncStatus
    @get:JvmName("securityManager") lateinit var securityManager: SecurityManager
    @get:JvmName("locationManager") lateinit var locationManager: NAVmobileLocationManager
    /**
     * A second name for securityManager that returns the same object.
     */
    val securutyManager get() = securityManager

    fun getAppManager() = appManager
    fun getConfigManager() = configManager
    fun getFileManager() = fileManager
    fun getNetworkManager() = networkManager
    fun getWebModuleSettings() = webModuleSettings
    fun getSynchronizationStatus() = synchronizationStatus
    fun getSecurityManager() = securityManager
    fun getLocationManager() = locationManager

    companion object {

        /**
         * Every accessor in this companion returns the single instance stored by onCreate.
         */
        @get:JvmName("dmsApp")
        lateinit var dMSApplication: NAVmobileApplication
        @get:JvmName("dmsAppAlias") val DMSApplication get() = dMSApplication
        val dmsApplication get() = dMSApplication
        @JvmStatic fun getDMSApplication() = dMSApplication

        /**
         * Read from the stored application on each access, so it throws if used before onCreate
         * has assigned dMSApplication.
         */
        @get:JvmName("appCtx")
        val appContext: Context
            get() = dMSApplication.applicationContext
        @JvmStatic fun getAppContext() = appContext
    }
}
