package com.welrerel.gushi.utils

import android.content.Context
import android.content.SharedPreferences
import com.welrerel.gushi.App

/**
 * The app's one preferences store.
 */
object SpHelper {
    private const val NAME = "gushi_prefs"

    private fun prefs(): SharedPreferences =
        App.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean): Boolean = prefs().getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) {
        prefs().edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, def: String): String = prefs().getString(key, def) ?: def

    fun putString(key: String, value: String) {
        prefs().edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs().edit().remove(key).apply()
    }
}
