// Stand-in for the plug-in SDK core's TTPLocalStorage (served by no registry): strings kept in the app's SharedPreferences.
package com.privotec.ttplugins.ttpcore.common

import android.content.Context

class TTPLocalStorage(context: Context) {
    private val preferences = context.getSharedPreferences("ttp_local_storage", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
