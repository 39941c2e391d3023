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

        dMSApplication = this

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

        configManager.initialize()

        pdfManager = PdfManager()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LogManager.debug("Device configuration was changed")

        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        LogManager.debug("Device low memory")
        LogManager.flushEntries()

        super.onLowMemory()
    }

    lateinit var appManager: AppManager
    lateinit var configManager: ConfigurationManager
    lateinit var docSeriesManager: DocumentSeriesManager
    lateinit var pdfManager: PdfManager
    lateinit var databaseManager: DatabaseManager
    lateinit var contextStorage: ContextStorage
    lateinit var fileManager: FileManager
    lateinit var uiManager: UserInterfaceManager
    var signUpActivityIntance: SignUpActivity? = null
    lateinit var networkManager: NetworkManager
    lateinit var webModuleSettings: WebModuleSettings
    lateinit var synchronizationStatus: DmsSyncStatus
    lateinit var securityManager: SecurityManager
    lateinit var locationManager: NAVmobileLocationManager

    companion object {

        lateinit var dMSApplication: NAVmobileApplication

        @JvmStatic
        val appContext: Context
            get() = dMSApplication.applicationContext
    }
}
