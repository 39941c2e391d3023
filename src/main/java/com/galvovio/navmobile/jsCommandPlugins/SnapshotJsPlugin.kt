/*
 * Handles picture commands coming from the web view. Selecting from the gallery and taking a photo
 * store the command id on the main activity and then launch one of its permission launchers.
 * Reading a picture file, re-encoding it as a Base64 JPEG, measuring it and getting the gallery
 * path are answered here or through the app manager. processCommand sends each command name to one
 * private handler, and convertPictureToBase64 and getPictureByUrl share a handler. Most handlers
 * report failures through the app manager's callbacks; takePicture has no try block.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import org.json.JSONObject

class SnapshotJsPlugin : JsCommandPlugInBase() {

    private val DMS_SELECTPICTURE = "selectPicture";
    private val DMS_TAKEPICTURE = "takePicture";
    private val DMS_GETPICTUREBYURL = "getPictureByUrl";
    private val DMS_CONVERTOTOBASE64 = "convertPictureToBase64";
    private val DMS_GETPICTURESIZE = "getPictureSize";
    private val DMS_GETGALLERYPATH = "getGalleryPath";

    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_SELECTPICTURE,
            DMS_TAKEPICTURE,
            DMS_GETPICTUREBYURL,
            DMS_GETPICTURESIZE,
            DMS_GETGALLERYPATH,
            DMS_CONVERTOTOBASE64
        )
    }

    /**
     * Always returns true. Camera and gallery permissions are requested later, when selectPicture
     * or takePicture launches the activity's permission launchers.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?) : Boolean {
        //camera and gallery permissions are requested through the MainActivity launchers
        var mainActivity : MainActivity? = this.mainActivity;
        return true;
    }

    private fun selectPicture(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            var mainActivity : MainActivity? = this.mainActivity;
            // The id is stored on the activity before launching so the permission result, which
            // arrives later, can be tied to this command. If no activity is attached, !! throws
            // and the catch turns that into an error callback.
            mainActivity!!.lastCommandId = commandId;
            // On API 33 (Android 13) and later, reading images needs READ_MEDIA_IMAGES; older
            // versions use READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mainActivity!!.readGalleryPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
            }else {
                mainActivity!!.readGalleryPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }catch (ex : Exception) {
            LogManager.error("select picture error", ex.message.toString());
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun takePicture(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        // There is no try here, so a missing activity throws out of processCommand and no error
        // callback is sent. The id goes into both activity fields before the camera permission
        // request, and this method sends no callback itself.
        val mainActivity = this.mainActivity!!;
        mainActivity.takePictureCommandId = commandId;
        mainActivity.lastCommandId = commandId;
        mainActivity.cameraPermissionRequestLauncher.launch(Manifest.permission.CAMERA);
    }

    private fun getPictureByUrl(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {

            val jsonObject = JSONObject(args);
            var fullPath : String = jsonObject.getString("url");
            fullPath = fullPath.replace("file://","");
            var quality = 90; // default value

            // If "options" is present it must hold an integer "quality", otherwise getInt throws
            // and the error path runs. The value goes to JPEG compression, whose scale is 0 to
            // 100.
            if(jsonObject.has("options")) {
                val options : JSONObject = jsonObject.getJSONObject("options");
                quality = options.getInt("quality");
            }

            val snapshotFile: File = File(fullPath);
            val uri: Uri = Uri.fromFile(snapshotFile);

            // The use block below closes this stream after decoding, also when decoding throws.
            val ins: InputStream? = context.appManager.getContentResolver().openInputStream(uri)

            //decode bitmap from the file stream
            val bitmap: Bitmap = ins.use { BitmapFactory.decodeStream(it) };

            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            // Recycling happens only after compress because the JPEG bytes are already in stream;
            // the bitmap is not read again.
            bitmap.recycle();

            val byteArray: ByteArray = stream.toByteArray();
            // URL_SAFE encodes with '-' and '_' in place of '+' and '/'.
            val base64 = Base64.encodeToString(byteArray, Base64.URL_SAFE);
            // The last argument marks the outcome: false carries the Base64 data, and true (in the
            // catch) carries the exception message instead.
            context.appManager.getPictureByURL(view, commandId, base64 ,false);

        } catch (e: Exception) {
            context.appManager.getPictureByURL(view, commandId, e.message.toString() ,true);
            LogManager.error(e.message);
        }

    }

    /**
     * gets picture width and height using android.graphics.Bitmap
     */
    private fun getPictureSize(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            val jsonObject = JSONObject(args);

            val fullPath : String = jsonObject.getString("url").replace("file://","");

            val snapshotFile: File = File(fullPath);

            val uri: Uri = Uri.fromFile(snapshotFile);

            val ins: InputStream? = context.appManager.getContentResolver().openInputStream(uri)

            //decode bitmap from the file stream
            val bitmap: Bitmap = ins.use { BitmapFactory.decodeStream(it) };

            // Hand-built JSON. For example, a 1920 by 1080 image gives
            // {"width":1920,"height":1080}.
            val sizeObj = "{\"width\":${bitmap.width},\"height\":${bitmap.height}}";
            context.appManager.execSuccessJSCallback(view, commandId, sizeObj);

        } catch (e: Exception) {
            LogManager.error("get picture size error", e.message.toString())
            e.printStackTrace()
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }

    }

    private fun getGalleryPath(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        // Delegates entirely to the app manager, which gets the view and command id to answer;
        // args are not read.
        context.appManager.getGalleryPath(view, commandId);
    }

    /**
     * Returns false for names this plugin does not own. A matched name returns true even when its
     * handler reported an error through a callback.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) : Boolean {

        if(commandName == DMS_SELECTPICTURE) {
            selectPicture(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }

        if(commandName == DMS_TAKEPICTURE) {
            takePicture(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }

        // Both names share one handler, so convertPictureToBase64 expects the same "url" and
        // optional "options" arguments.
        if(commandName == DMS_CONVERTOTOBASE64 || commandName == DMS_GETPICTUREBYURL) {
            getPictureByUrl(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }

        if(commandName == DMS_GETPICTURESIZE) {
            getPictureSize(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }

        if(commandName == DMS_GETGALLERYPATH) {
            getGalleryPath(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }

        return false;
    }

}
