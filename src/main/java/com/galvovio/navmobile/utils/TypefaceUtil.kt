package com.galvovio.navmobile.utils

import android.content.Context
import android.graphics.Typeface
import com.galvovio.navmobile.managers.LogManager

object TypefaceUtil {
    /**
     * Replaces one of Typeface's default faces (its static field named defaultFontNameToOverride,
     * e.g. "MONOSPACE") with the font file at the given assets path.
     */
    @JvmStatic
    fun overrideFont(context: Context, defaultFontNameToOverride: String, customFontFileNameInAssets: String) {
        try {
            val customFontTypeface = Typeface.createFromAsset(context.assets, customFontFileNameInAssets)
            val defaultFontTypefaceField = Typeface::class.java.getDeclaredField(defaultFontNameToOverride)
            defaultFontTypefaceField.isAccessible = true
            defaultFontTypefaceField.set(null, customFontTypeface)
        } catch (e: Exception) {
            LogManager.error("Can not set custom font $customFontFileNameInAssets instead of $defaultFontNameToOverride", e.message.toString())
        }
    }
}
