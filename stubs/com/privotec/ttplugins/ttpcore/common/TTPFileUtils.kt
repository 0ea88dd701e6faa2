// Stand-in for the plug-in SDK core's TTPFileUtils (served by no registry): reads the game's JSON configuration files
// from the app's class path.
package com.privotec.ttplugins.ttpcore.common

import org.json.JSONObject

class TTPFileUtils {
    fun getConfiguration(path: String, appInfo: TTPAppInfo): JSONObject? = runCatching {
        appInfo.context.classLoader.getResourceAsStream(path)?.bufferedReader()?.use { JSONObject(it.readText()) }
    }.getOrNull()
}
