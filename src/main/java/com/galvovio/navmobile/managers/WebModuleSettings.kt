/*
 * Holds two in-memory string maps, server settings and local settings, that are filled from files
 * under the configuration folder and read back by key. initSettings loads server entries, then
 * local entries, then adds fixed task entries to the server map; the server mode chooses JSON
 * files or pipe-delimited legacy files for both. getSetting asks the local lookup first and the
 * server lookup second, and each lookup tries several key spellings built from the module code.
 * Writers change the maps in memory, and saveLocalSettings persists the local map in the format
 * that matches the server mode.
 */
package com.galvovio.navmobile.managers

import android.util.Log

import com.galvovio.navmobile.NAVmobileApplication

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter

import org.json.JSONException
import org.json.JSONObject

class WebModuleSettings {
  /**
   * Taken once from the application singleton when the object is built; every mode check and
   * module-code lookup goes through it.
   */
  private val _context: NAVmobileApplication = NAVmobileApplication.dmsApplication
  /**
   * toMap returns a new map, so callers get a snapshot and cannot change the stored entries
   * through this property.
   */
  val serverSettings : Map<String, String>
    get() = _serverSettings.toMap()
  val localSettings : Map<String, String>
    get() = _localSettings.toMap()

  private var _serverSettings : MutableMap<String, String> = HashMap()
  private val _localSettings : MutableMap<String, String> = HashMap()



  /**
   * Replaces the file with one JSON object of every local entry, with keys as stored. It has no
   * lock of its own and is reached through the synchronized saveLocalSettings.
   */
  fun saveLocalSettingsAsJSON() {
    val file = File(ConfigurationManager.ROOT_CONFIG_FOLDER + "/local-config.json")
    if (file.exists()) file.delete()
    val json = JSONObject()
    for (k in _localSettings.entries) {
      json.put(k.key, k.value)
    }
    file.createNewFile()
    val writer = FileWriter(file)
    writer.write(json.toString())
    writer.close()
  }

  /**
   * Server entries load before the fixed system entries, so those entries are added after the
   * server map is cleared and override same-named file keys.
   */
  @Synchronized
  fun initSettings() {
    initServerSettings()
    initLocalSettings()
    initSystemAppSettings()
  }

  /**
   * here you can define system settings that apply to all modules
   * for example how to handle this or that task type..
   */
  @Synchronized
  private fun initSystemAppSettings() {
    // These five keys are set last on every init, so a value for the same key in the server file
    // is replaced by "allowed".
    this._serverSettings.put("\$TSK_GETTINGSTARTED", "allowed")
    this._serverSettings.put("\$TSK_SYNC",           "allowed")
    this._serverSettings.put("\$TSK_CHANGEPASSWORD", "allowed")
    this._serverSettings.put("\$TSK_LOGINPLACEHOLDER", "allowed")
    this._serverSettings.put("\$TSK_HOME",           "allowed")
  }

  @Synchronized
  private fun initLocalSettings() {
    // Cleared first, so when no file exists the map ends up empty rather than keeping entries from
    // an earlier load.
    _localSettings.clear()
    if (_context.configManager.serverMode == "server.mode.havana"
      || _context.configManager.serverMode == "server.mode.havana.dev01") {
      val file = File("${ConfigurationManager.ROOT_CONFIG_FOLDER}/local-config.json")
      if (file.exists()) {
        val stringBuilder = StringBuilder()
        val bufferedReader = BufferedReader(FileReader(file))
        // This line of code defines a new variable called 'line' of type String.
        var line: String?
        // This line of code starts a while loop and assigns the result of the bufferedReader.readLine() function to the line variable.
        while ((bufferedReader.readLine().also { line = it }) != null) {
          // readLine drops line breaks, so lines are joined with nothing between them.
          stringBuilder.append(line)
        }
        val json = JSONObject(stringBuilder.toString())
        val cur_keys = json.names()
        if (cur_keys != null) {
          for (sk in 0 until cur_keys!!.length()) {
            val key = cur_keys.getString(sk)
            // Keys are upper-cased and values stringified, e.g. {"inv.timeout": 30} is stored as
            // "INV.TIMEOUT" -> "30".
            this._localSettings.put(cur_keys.getString(sk).uppercase(), json.get(key).toString())
          }
        } else {
          LogManager.warn("local-config.json has no keys")
        }
      }
    } else {
      // legacy
      try {
        val file = File("${ConfigurationManager.ROOT_CONFIG_FOLDER}/localcfg.cfg")
        if (file.exists()) {
          val stringBuilder = kotlin.text.StringBuilder()
          val bufferedReader = BufferedReader(FileReader(file))
          var line: String?
          while ((bufferedReader.readLine().also { line = it }) != null) {
            stringBuilder.append(line)
          }
          // Legacy text looks like "KEY=value|KEY2=value2|"; splitting on '|' also yields an empty
          // last piece, which the size check drops.
          val lines = stringBuilder.toString().split("|")
          for (setting in lines) {
            val settingArray = setting.split("=")
            // Only pieces with exactly one '=' are kept, so a value that itself holds '=' is
            // skipped; local legacy keys keep their original casing.
            if (settingArray.size == 2) {
              _localSettings.put(settingArray[0], settingArray[1])
            }
          }
        }
      } catch (e : Exception) {
        // On any failure the map keeps whatever entries were parsed before it.
        LogManager.error(e.message)
      }
    }
  }

  @Synchronized
  private fun initServerSettings() {
    try {
        LogManager.info("initServerSettings called")
        _serverSettings.clear()

        // Only the two Havana modes read config.json; every other mode, including null, reads
        // srvcfg.cfg.
        if (_context.configManager.serverMode == "server.mode.havana"
        || _context.configManager.serverMode == "server.mode.havana.dev01") {
          val file = File("${ConfigurationManager.ROOT_CONFIG_FOLDER}/config.json")
          if (file.exists()) {
            LogManager.info("found settings file from Havana mode")
            val stringBuilder = kotlin.text.StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            // This line of code defines a new variable called 'line' of type String.
            var line: String?
            // This line of code starts a while loop and assigns the result of the bufferedReader.readLine() function to the line variable.
            while ((bufferedReader.readLine().also { line = it }) != null) {
              stringBuilder.append(line)
            }
            // A parse failure logs the raw file text at debug level and adds no entries from it.
            try {
              var json = JSONObject(stringBuilder.toString())
              val cur_keys = json.names()
              if (cur_keys != null) {
                for (sk in 0 until cur_keys!!.length()) {
                  val key = cur_keys.getString(sk)
                  this._serverSettings.put(cur_keys.getString(sk).uppercase(), json.get(key).toString())
                }
              } else {
                LogManager.warn("config.json has no keys")
              }
            } catch (jse : JSONException) {
              LogManager.error("settings file JSONObject error", jse.message.toString())
              LogManager.debug("JSON to parse", stringBuilder.toString())
            } catch (e : Exception) {
              LogManager.error("settings file error", e.message.toString())
            }
          }
        } else {
          val file = File("${ConfigurationManager.ROOT_CONFIG_FOLDER}/srvcfg.cfg")
          if (file.exists()) {
            LogManager.info("found settings file from legacy dms mode")
            val stringBuilder = kotlin.text.StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            while ((bufferedReader.readLine().also { line = it }) != null) {
              stringBuilder.append(line)
            }
            val lines = stringBuilder.toString().split("|")
            for (setting in lines) {
              val settingArray = setting.split("=")
              if (settingArray.size == 2) {
                // Unlike the local legacy loader, server legacy keys are upper-cased here.
                _serverSettings[settingArray[0].uppercase()] = settingArray[1]
              }
            }
          }
        }
      } catch (e : Exception) {
        LogManager.error(e.message)
      }
  }

  /**
   * An empty stored value counts as missing, so an empty local entry falls through to the server
   * value; "" means no lookup found anything.
   */
  @Synchronized
  fun getSetting(key: String): String {
    val localV = getLocalSetting(key)
    val serverV = getServerSetting(key)
    return if (localV.isNotEmpty()) {
      localV
    } else if (serverV.isNotEmpty()) {
      serverV
    } else {
      ""
    }
  }

  @Synchronized
  private fun getLocalSetting(key: String) : String {
    // Underscores become dots, e.g. "inv_timeout" becomes "INV.TIMEOUT"; a key with neither
    // character gets the module prefix in DMS or null mode.
    var upperKey = key.replace('_', '.').uppercase()

    if ((NAVmobileApplication.dmsApplication.configManager.serverMode == null || NAVmobileApplication.dmsApplication.configManager.serverMode == "server.mode.dms") && !upperKey.contains(".") && _context.appManager.moduleCode.isNotEmpty()) {
      upperKey = _context.appManager.moduleCode.uppercase() + "." + key.uppercase()
    }

    // When the current app is the system app this key always reads as empty.
    if (_context.configManager.isCurrentAppSystem && upperKey == "\$DMSCURRENTNAVSTATE")
      return ""

    if (_localSettings.containsKey(upperKey))
      return _localSettings[upperKey].toString()

    // Trace for key "timeout", module "inv" in a Havana mode: "TIMEOUT", then "INV.TIMEOUT", then
    // "INV.timeout", then "TIMEOUT" again, then "timeout"; the first hit wins.
    if (!key.contains(".") && _context.appManager.moduleCode.isNotEmpty()) {
      // retrieve setting with module namespace

      val moduleSpecificLocalSettingKey = _context.appManager.moduleCode.uppercase() + "." + key.uppercase()
      if (_localSettings.containsKey(moduleSpecificLocalSettingKey))
        return _localSettings[moduleSpecificLocalSettingKey].toString()

      val legacyModuleSpecificLocalSettingKey = _context.appManager.moduleCode.uppercase() + "." + key
      if (_localSettings.containsKey(legacyModuleSpecificLocalSettingKey)) // key with its original casing
        return _localSettings[legacyModuleSpecificLocalSettingKey].toString()
    }

    upperKey = key.uppercase()
    if (_localSettings.containsKey(upperKey))
      return _localSettings[upperKey].toString()

    return if (_localSettings.containsKey(key)) _localSettings[key].toString() else ""
  }

  @Synchronized
  private fun getServerSetting(key : String) : String {
    var upperKey = key.replace('_', '.').uppercase()

    if ((NAVmobileApplication.dmsApplication.configManager.serverMode == null || NAVmobileApplication.dmsApplication.configManager.serverMode == "server.mode.dms") && !upperKey.contains(".") && _context.appManager.moduleCode.isNotEmpty()) {
      upperKey = _context.appManager.moduleCode.uppercase() + "." + key.uppercase()
    }

    if (_context.configManager.isCurrentAppSystem && upperKey == "\$DMSCURRENTNAVSTATE")
      return ""

    if (_serverSettings.containsKey(upperKey))
      return _serverSettings[upperKey].toString()

    // For the first key form only, the server lookup also answers from the local map, so a local
    // value can come back through this path.
    if (this._localSettings.containsKey(upperKey))
      return _localSettings[upperKey].toString()

    // The module-prefixed and original-case forms below mirror the local lookup but search the
    // server map only.
    if (!key.contains(".") && _context.appManager.moduleCode.isNotEmpty()) {
      var moduleSpecificServerSettingKey = _context.appManager.moduleCode.uppercase() + "." + key.uppercase()

      if (_serverSettings.containsKey(moduleSpecificServerSettingKey))
        return _serverSettings[moduleSpecificServerSettingKey].toString()

      var legacyModuleSpecificServerSettingKey = _context.appManager.moduleCode.uppercase() + "." + key
      if (_serverSettings.containsKey(legacyModuleSpecificServerSettingKey)) // key with its original casing
        return _serverSettings[legacyModuleSpecificServerSettingKey].toString()
    }

    upperKey = key.uppercase()
    if (_serverSettings.containsKey(upperKey))
      return _serverSettings[upperKey].toString()

    if (_serverSettings.containsKey(key))
      return _serverSettings[key].toString()

    return ""
  }

  /**
   * Builds the JSON text by concatenation, server entries first and then local ones. Each key is
   * upper-cased, with dots turned into underscores and braces escaped, e.g. "inv.timeout" = "30"
   * becomes "INV_TIMEOUT":"30". A key present in both maps appears twice.
   */
  @Synchronized
  fun retrieveAllSetitngsAsJSON() : String {
    var resultJson = "{"

    for (key in _serverSettings.keys) {
      if (_context.configManager.isCurrentAppSystem && key.uppercase() == "\$DMSCURRENTNAVSTATE")
        continue
      resultJson += "\"${key.uppercase()}\"".replace(".", "_").replace("{", "\\{").replace("}", "\\}") + ":\"${_serverSettings[key]}\","
    }

    for (key in _localSettings.keys) {
      if (_context.configManager.isCurrentAppSystem && key.uppercase() == "\$DMSCURRENTNAVSTATE")
        continue
      resultJson += "\"${key.uppercase()}\"".replace(".", "_").replace("{", "\\{").replace("}", "\\}") + ":\"${_localSettings[key]}\","
    }

    // Drops the trailing comma; with both maps empty the result is "{}".
    if (resultJson.endsWith(","))
      resultJson = resultJson.substring(0, resultJson.length-1)

    return "$resultJson}"
  }

  /**
   * Stores the key exactly as given, with no upper-casing or module prefix, unlike
   * setLocalSetting; null or "" removes the entry.
   */
  @Synchronized
  fun setServerSetting(key: String, settingValue: String?) {
    if (settingValue != null && settingValue != "")
      _serverSettings[key] = settingValue
    else
      _serverSettings.remove(key)
  }

  @Synchronized
  fun setLocalSetting(key: String, settingValue: String?) {
    // Normalised like the lookups, but the module prefix is added in every server mode, e.g.
    // "timeout" with module "inv" is stored as "INV.TIMEOUT".
    var upperKey = key.replace('_', '.').uppercase()
    if (!upperKey.contains(".") && _context.appManager.moduleCode.isNotEmpty()) {
      upperKey = _context.appManager.moduleCode.uppercase() + "." + key.uppercase()
    }

    // When the current app is the system app this key is never written or removed.
    if (!_context.configManager.isCurrentAppSystem || upperKey != "\$DMSCURRENTNAVSTATE") {
      if (settingValue != null && settingValue != "")
        _localSettings[upperKey] = settingValue
      else
        _localSettings.remove(upperKey)
    }
  }

  @Synchronized
  fun saveLocalSettings() {
    if (_context.configManager.serverMode != "server.mode.havana"
      && _context.configManager.serverMode != "server.mode.havana.dev01") {
      try {
        var settingsAsString = ""
        for (key in _localSettings.keys) {
          // Produces the "KEY=value|" text that initLocalSettings splits on '|' and '='.
          settingsAsString += "$key=${_localSettings[key]}|"
        }
        val file = File("${ConfigurationManager.ROOT_CONFIG_FOLDER}/localcfg.cfg")
        _context.fileManager.save(file.absolutePath, "$settingsAsString\n", true)
      } catch (e: java.lang.Exception) {
        Log.e("ERROR", e.message.toString())
      }
    } else {
      saveLocalSettingsAsJSON()
    }
  }

  /**
   * Writes the server map in the same pipe-delimited form to srvcfg.cfg, which initServerSettings
   * reads in non-Havana modes.
   */
  @Deprecated(message = "Not used")
  @Synchronized
  fun saveServerSettings() {
    try {
      var settingsAsString = ""
      for (key in _serverSettings.keys) {
        settingsAsString += "$key=${_serverSettings[key]}|"
      }
      val file = File("${ConfigurationManager.ROOT_CONFIG_FOLDER}/srvcfg.cfg")
      _context.fileManager.save(file.absolutePath, "$settingsAsString\n", true)
    } catch (e: java.lang.Exception) {
      Log.e("ERROR", e.message.toString())
    }
  }

  @Synchronized
  fun removeAllServerSettings() {
    // Only the in-memory map changes; files stay as they are, and the next initSettings reloads
    // from them.
    _serverSettings.clear()
  }

  @Synchronized
  fun removeAllLocalSettings() {
    // Only the in-memory map changes; a later saveLocalSettings writes the empty map to the file.
    _localSettings.clear()
  }
}
