/*
 * Groups app-wide constant values in one object: log tags, JSON placeholder strings, integer codes
 * named as request codes, keys under which settings are stored, and timing defaults. Because each
 * is a const val, Kotlin inlines the value into every caller at compile time, so code built
 * elsewhere keeps the old value until it is rebuilt. Changing a key string also leaves any value
 * saved under the old string unread.
 */
package com.galvovio.navmobile

object Constants {

    const val TAG = "NfcDemo"
    const val TAG_ERROR = "ERROR"
    /**
     * Used where a JSON result is expected but there is nothing to return, for example as the
     * success payload sent by printImage.
     */
    const val EMPTY_JS_OBJECT = "{}"
    const val VALUE_EMPTY_JSON_ARRAY_STRING = "[]"
    const val VALUE_DEFAULT_APP_APPCODE = "SLA"
    const val VALUE_SYSTEM_APP_APPCODE = "SYS"

    //Default cloud bucket
    const val DEFAULT_CLOUD_BUCKET = "push.cloudbucket.example"

    const val MIME_TEXT_PLAIN = "text/plain"

    const val INTENT_ACTIVITY_REQUEST_CODE_KEY = "ActivityRequestCode"

    /**
     * The codes in this block and the ones below are all distinct, for example 100 to 800 for
     * permissions and 3000 and 3100 for file selection; a new code must not reuse an existing
     * number, or two results could not be told apart.
     */
    const val PERMISSION_GET_GPS_LOCATION_REQUEST_CODE = 100
    const val PERMISSION_READ_CONTACTS_REQUEST_CODE = 200
    const val PERMISSION_WRITE_CONTACTS_REQUEST_CODE = 300
    const val PERMISSION_USE_CAMERA_REQUEST_CODE = 400
    const val PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE = 500
    const val PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 600
    const val PERMISSION_SAVE_FILE_FOR_EMAIL_REQUEST_CODE = 700
    const val PERMISSION_BLUETOOTH_CONNECT_REQUEST_CODE = 800

    const val SYNC_REQUEST_CODE = 1000
    const val BARCODE_SCAN_REQUEST_CODE = 2000
    const val BARCODE_SCAN_DEVICE_DEPLOY_CODE = 2100
    const val NEW_PAYMENT_REQUEST_CODE = 5000

    const val SELECT_FILE_REQUEST_CODE = 3000
    const val SELECT_MULTIPLE_FILES_REQUEST_CODE = 3100

    const val SEND_EMAIL_REQUEST_CODE = 4000

    const val SELECT_PICTURE_REQUEST_CODE = 89211
    const val TAKE_PICTURE_REQUEST_CODE = 89212

    const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    /**
     * Only the quoted strings are stored, so a constant can be renamed freely, but editing a
     * string makes earlier saved values unreachable.
     */
    const val SETTING_SERVER_URL = "server_url"
    const val SETTING_AUTO_SYNC_INTERVAL = "server_autosyncinterval"
    const val SETTING_SERVER_TOKEN = "server_token"
    /**
     * These three are values rather than keys; they name modes that can be kept under the
     * SETTING_SERVER_MODE key.
     */
    const val VALUE_SERVER_MODE_DMS = "server.mode.dms"
    const val VALUE_SERVER_MODE_HAVANA = "server.mode.havana"
    const val VALUE_SERVER_MODE_HAVANA_DEV01 = "server.mode.havana.dev01"
    const val SETTING_SERVER_MODE = "server.mode"
    const val SETTING_DISABLE_GCM = "noGCM"

    const val SETTING_USERNAME = "last_username"
    const val SETTING_SPELL = "last_passw"
    const val SETTING_APPAREA = "appArea"
    const val SETTING_AUTH_TYPE = "authType"
    const val SETTING_CLOUD_TOKEN = "cloud.token"
    const val SETTING_CLOUD_TAG = "cloud.tag"
    const val SETTING_CLOUD_BUCKET = "cloud.bucket"
    const val SETTING_DEMO_MODE = "demo_mode"
    const val SETTING_ENABLE_APP_SCREENSHOT = "enableAppScreenshot"

    const val SETTING_CLOUD_API_KEY = "xapikey"

    const val SETTING_SECURE_SERVER_PROTOCOL_ENABLED = "server_protocol"
    const val SETTING_USE_CUSTOM_CA_ENABLED = "NoSSLCheck"
    /**
     * The backslash stops Kotlin from reading $agnt as a string template, so the stored key really
     * begins with a dollar sign.
     */
    const val SETTING_DISABLE_LOGGING = "\$agnt.disableLogging"

    const val SETTING_LICENSE_AGREEMENT_ACCEPTED = "licagreementaccepted"

    const val SETTING_WEBVIEW_VERSION = "webViewVersion"

    const val SETTING_APP_VERSION = "appVersion"

    const val SETTING_IS_AMPLIFY_CONFIGURED = "isAwsAmplifyConfifgured"

    const val SETTING_USE_LEGACY_SERVER = "useLegacyServer"
    const val SETTING_FORCE_LIVELINK = "forceLiveLink"

    const val SETTING_HAVANA_URL = "havanaUrl"

    /**
     * Both location keys share that literal dollar-sign prefix.
     */
    const val SETTING_REQUIRE_DEVICE_LOCATION = "\$agnt.requirelocation"
    const val SETTING_TRACK_DEVICE_LOCATION = "\$agnt.tracklocation"

    const val SETTING_USE_NATIVE_BARCODE_SCANNER = "useNativeBarcodeScanner"

    const val SETTING_USE_HAPTIC_FEEDBACK = "useHapticFeedback"

    //Sync timeout for binary data transmission
    const val SETTING_BINARYDNL_TIMEOUT = "binaryFileDownloadTimeout"

    const val SETTING_MASTER_KEY = "masterKey"

    const val SETTING_CONNECTION_TIMEOUT = "connectionTimeout"

    const val SETTING_PACKET_RETRY_TIMER = "packetRetryTimer"

    const val SETTING_SYSAPP_VERSION = "sysAppVersion"

    //Default number of log entries to show
    const val SETTING_DEFAULT_LOG_ENTIES = 50

    const val VALUE_SESSION_KEY = "sessionKey"

    const val SETTING_INSTALLED_DYNAMIC_MODULES = "dynamic_features_list"


    //Name of installed dynamic feature
    const val DYN_FEATURE_NAME_SETTING = "name"
    //Full Classname of dynamic feature implementation
    const val DYN_FEATURE_CLASSNAME_SETTING = "className"
    //Preference name, which says that user use this feature.
    const val DYN_FEATURE_PREFERENCE_SETTING = "preference"

    //Connection timeout for communication with webservice
    const val CONNECTION_TIMEOUT = 30000

    //Timer in miliseconds, after which will be unprocessed file upload retried
    const val FILE_RETRY_TIMER = 2000L

    /**
     * This is an Int, whereas FILE_RETRY_TIMER is a Long, so arithmetic that mixes the two needs a
     * conversion.
     */
    const val PACKET_RETRY_TIMER = 5000

    /**
     * Kept as a dotted text string rather than as separate numbers.
     */
    const val VALUE_OLD_WEBVIEW_VERSION = "71.0.3578.99"
}
