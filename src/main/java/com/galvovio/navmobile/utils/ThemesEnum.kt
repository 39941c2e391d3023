package com.galvovio.navmobile.utils

/** Skins of the sync screen; the names are the stored setting values. */
enum class ThemesEnum {
    blue, ios7, win8dark, dark_orange
}
