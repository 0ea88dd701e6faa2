// Stand-in for the plug-in SDK core's TTPUtils (served by no registry): the helpers this plug-in calls.
package com.privotec.ttplugins.ttpcore.common

import org.json.JSONObject

object TTPUtils {
    fun nowInMillis(): Long = System.currentTimeMillis()

    // Debug mode is the system property ttp.debug set to true.
    fun isDebugMode(): Boolean = System.getProperty("ttp.debug").toBoolean()

    fun jsonKeyValueToMap(json: JSONObject?): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        json?.keys()?.forEach { key -> map[key] = json.get(key) }
        return map
    }
}
