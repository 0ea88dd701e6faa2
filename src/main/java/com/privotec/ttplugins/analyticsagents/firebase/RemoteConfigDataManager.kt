/*
 * Turns a newly fetched remote config JSON into feature configs and answers lookups over them.
 * StickyConfigUtils first reworks the JSON with local storage, and RemoteConfigFactory then builds
 * the clik, game and misc configs on the calling thread. The file configs are built afterwards on
 * an IO coroutine, which then logs everything and invokes the caller's callback. Until that
 * callback runs, file-based getters still see the previous list, or null on the first call. Every
 * getter only reads the four fields, treats a null field as absent and merges what remains in a
 * fixed order.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.models.FeatureConfig
import com.privotec.ttplugins.analyticsagents.firebase.models.RemoteConfigFactory
import com.privotec.ttplugins.analyticsagents.firebase.models.StickyConfigUtils
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteConfigDataManager(
    private val appInfo: TTPAppInfo,
    private val localStorage: TTPLocalStorage,
    val httpConnectorFactory: TTPHttpConnectorFactory
) {
    companion object {
        val TAG = "RemoteConfigDataManager"
        val CONFIG_KEY_CLIK = "clikConfig"
        val CONFIG_KEY_GAME = "gameConfig"
        val CONFIG_KEY_FILES = "fileConfig_"
        val CONFIG_KEY_STICKY = "Sticky"

    }

    /**
     * Each stays null until the first manageNewConfig call, and each getter skips a null field.
     */
    private var clikConfig: FeatureConfig? = null
    private var gameConfig: FeatureConfig? = null
    private var miscConfig: FeatureConfig? = null
    /**
     * Assigned from the IO coroutine, so it can lag behind the other three configs after a new
     * config arrives.
     */
    private var filesConfigList: List<FeatureConfig>? = null


    /**
     * newConfigReady runs on a Dispatchers.IO thread, not on the caller's thread, and only after
     * file configs are built.
     */
    fun manageNewConfig(newConfig: JSONObject, newConfigReady: () -> Unit) {

        Log.d(TAG, "firebaseRemoteConfigUpdated: newConfig: ${newConfig}")

        // Sticky handling runs first, so every factory below reads the handled JSON rather than
        // the raw one.
        val newConfigHandled = StickyConfigUtils.getAndHandleStickyData(newConfig, localStorage)

        clikConfig = RemoteConfigFactory.createClikConfig(newConfigHandled)
        gameConfig = RemoteConfigFactory.createGameConfig(newConfigHandled)
        // Must follow the two lines above, because the misc factory receives the freshly built
        // clik and game configs.
        miscConfig = RemoteConfigFactory.createMiscConfig(newConfigHandled, clikConfig, gameConfig)
        CoroutineScope(Dispatchers.IO).launch {
            filesConfigList = RemoteConfigFactory.createFileConfigs(newConfigHandled, appInfo.context, localStorage, httpConnectorFactory)
            Log.d(TAG, "firebaseRemoteConfigUpdated: final remote config ready: ${getAll()}")
            logFeatures()
            newConfigReady.invoke()
        }

    }

    /**
     * Each value is "setting;setting_id", for example "A;7". org.json optString returns "" for a
     * missing key, so "NA" appears only when metadata itself is null. Misc is left out, and a
     * later feature with the same name overwrites an earlier one.
     */
    fun getMetadataParamsForEvent(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        clikConfig?.let {
            map[it.featureName] = "${it.metadata?.optString("setting") ?: "NA"};${it.metadata?.optString("setting_id") ?: "NA"}"
        }
        gameConfig?.let {
            map[it.featureName] = "${it.metadata?.optString("setting") ?: "NA"};${it.metadata?.optString("setting_id") ?: "NA"}"
        }
        filesConfigList?.forEach {
            map[it.featureName] = "${it.metadata?.optString("setting") ?: "NA"};${it.metadata?.optString("setting_id") ?: "NA"}"
        }
        return map
    }

    fun getClikConfig(): JSONObject? = clikConfig?.JSON
    fun getMiscConfig(): JSONObject? = miscConfig?.JSON

    /**
     * The first non-null hit wins: a key present in both clik and misc returns clik's value. File
     * configs match on featureName and return their whole JSON object.
     */
    fun getValue(key: String): Any? = clikConfig?.get(key)
        ?: gameConfig?.get(key)
        ?: miscConfig?.get(key)
        ?: filesConfigList?.firstOrNull { it.featureName == key }?.JSON

    /**
     * Lists are concatenated without removing duplicates, so a key in two configs appears twice.
     */
    fun getKeys(): List<String> {
        return (clikConfig?.keys ?: emptyList()) +
                (gameConfig?.keys ?: emptyList()) +
                (miscConfig?.keys ?: emptyList()) +
                (filesConfigList?.map { it.featureName } ?: emptyList())
    }

    /**
     * Covers clik, game and file configs, but not misc.
     */
    fun getStickyInfo(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        clikConfig?.let { map[it.featureName] = it.isSticky.toString() }
        gameConfig?.let { map[it.featureName] = it.isSticky.toString() }
        filesConfigList?.forEach { map[it.featureName] = it.isSticky.toString() }
        return map
    }

    /**
     * File configs without an MD5 value get no entry.
     */
    fun getFileConfigsMD5Map(): Map<String, String>{
        val map = mutableMapOf<String, String>()
        filesConfigList?.forEach {
            it.MD5Metadata?.let { md5 ->
                map[it.featureName] = md5
            }
        }
        return map
    }

    /**
     * A null key or a missing value gives null, and an object value becomes its JSON text.
     */
    fun getValueAsString(key: String?): String? {
        return key?.let { getValue(it) }?.toString()
    }

    /**
     * A null from getValue leaves the key out, and runCatching drops any put that throws without
     * stopping the loop.
     */
    fun getJsonForKeys(keys: Set<String>): JSONObject {
        val json = JSONObject()
        keys.forEach { key ->
            runCatching {
                json.put(key, getValue(key))
            }
        }
        return json
    }

    /**
     * Merges in the order clik, game, files, misc, so on a clash the later source overwrites the
     * earlier one. Each file config is copied into its own object under its featureName.
     */
    fun getAll(): JSONObject {
        val json = JSONObject()
        clikConfig?.JSON?.let { clikMetaData ->
            clikMetaData.keys().forEach { key ->
                json.put(key, clikMetaData[key])
            }
        }

        gameConfig?.JSON?.let { gameMetaData ->
            gameMetaData.keys().forEach { key ->
                json.put(key, gameMetaData[key])
            }
        }

        filesConfigList?.forEach {
            val fileJson = JSONObject()
            it.JSON?.let { jsonData ->
                jsonData.keys().forEach { key ->
                    fileJson.put(key, jsonData[key])
                }
            }
            json.put(it.featureName, fileJson)
        }

        miscConfig?.JSON?.let { configData ->
            configData.keys().forEach { key ->
                json.put(key, configData[key])
            }
        }
        return json

    }


    /**
     * Same merge as getAll without file configs, so misc still wins on key clashes.
     */
    fun getAllNoFiles(): JSONObject {
        return JSONObject().apply {
            clikConfig?.JSON?.let { clikJson ->
                clikJson.keys().forEach { key ->
                    put(key, clikJson.get(key))
                }
            }
            gameConfig?.JSON?.let { gameJson ->
                gameJson.keys().forEach { key ->
                    put(key, gameJson.get(key))
                }
            }
            miscConfig?.JSON?.let { miscJson ->
                miscJson.keys().forEach { key ->
                    put(key, miscJson.get(key))
                }
            }
        }
    }

    /**
     * Called only from the coroutine, after filesConfigList is set, so file configs show up in the
     * log.
     */
    private fun logFeatures(){
        Log.d(TAG, "**********CONFIG_FEATURES**********")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final CLIK params: ${clikConfig?.JSON}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final CLIK meta: ${clikConfig?.metadata}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final GAME params: ${gameConfig?.JSON}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final GAME meta: ${gameConfig?.metadata}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final MISC params: ${miscConfig?.JSON}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final MISC meta: ${miscConfig?.metadata}")
        filesConfigList?.forEach {
            Log.d(TAG, "firebaseRemoteConfigUpdated: final ${it.featureName} params: ${it.JSON}")
            Log.d(TAG, "firebaseRemoteConfigUpdated: final ${it.featureName} meta: ${it.metadata}")
        }
        Log.d(TAG, "**********CONFIG_FEATURES**********")
    }

}
