package com.privotec.ttplugins.analyticsagents.firebase.models

import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import org.json.JSONObject

/**
 * One feature of the remote config: its parameters and its meta_data.
 * The parameters are the feature's "parameters" object where it has one, otherwise its own keys less meta_data.
 */
class FeatureConfig(featureSettings: JSONObject, val featureName: String) {
    companion object {
        const val CONFIG_KEY_META_DATA = "meta_data"
        private const val CONFIG_KEY_PARAMETERS = "parameters"
    }

    val metadata: JSONObject? = featureSettings.optJSONObject(CONFIG_KEY_META_DATA)

    /**
     * A "parameters" value that isn't an object counts as absent, so the feature's other keys
     * (less meta_data) become its parameters.
     */
    val JSON: JSONObject = featureSettings.optJSONObject(CONFIG_KEY_PARAMETERS) ?: JSONObject().apply {
        featureSettings.keys().forEach { key ->
            if (key != CONFIG_KEY_META_DATA) put(key, featureSettings.get(key))
        }
    }

    val keys: List<String>
        get() = JSON.keys().asSequence().toList()

    val isSticky: Boolean
        get() = metadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true

    /**
     * Null when meta_data or its md5 key is missing, thanks to the null fallback.
     */
    val MD5Metadata: String?
        get() = metadata?.optString(FilesConfigDownloader.FILE_MD5, null)

    fun get(key: String): Any? = JSON.opt(key)

    fun contains(key: String): Boolean = JSON.has(key)
}
