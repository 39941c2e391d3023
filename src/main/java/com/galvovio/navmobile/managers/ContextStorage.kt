/*
 * Keeps string values by key in an in-memory map that lasts as long as the instance; nothing is
 * persisted and missing keys read as null.
 */
package com.galvovio.navmobile.managers

class ContextStorage {
    private val values: MutableMap<String, String>

    fun getItem(key: String): String? {
        return if (values.containsKey(key)) values[key] else null
    }

    fun setItem(key: String, value: String) {
        values[key] = value
    }

    fun removeItem(key: String) {
        if (values.containsKey(key)) values.remove(key)
    }

    fun removeAllItems() {
        values.clear()
    }

    init {
        values = HashMap()
    }
}
