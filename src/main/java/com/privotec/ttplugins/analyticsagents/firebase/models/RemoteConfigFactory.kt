/*
 * Splits a remote config JSON object into feature configs: the clik section, the game section, a
 * misc config of leftover top-level keys, and one config per files-prefixed key whose files
 * download successfully. createMiscConfig takes the clik and game configs so it can exclude keys
 * they already contain, so those two should be built first. createFileConfigs suspends on each
 * download in turn, in key order.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import org.json.JSONObject

object RemoteConfigFactory {
    val TAG: String = "RemoteConfigFactory"
    fun createClikConfig(config: JSONObject): FeatureConfig {
        Log.d(TAG, "createClikConfig:")
        // A missing clik section yields an empty object rather than letting getJSONObject throw a
        // JSONException.
        val clikObj: JSONObject = if (config.has(RemoteConfigDataManager.CONFIG_KEY_CLIK)) config.getJSONObject(
            RemoteConfigDataManager.CONFIG_KEY_CLIK
        ) else JSONObject()
        return FeatureConfig(clikObj, RemoteConfigDataManager.CONFIG_KEY_CLIK)
    }

    fun createGameConfig(config: JSONObject): FeatureConfig {
        val gameObj: JSONObject = if (config.has(RemoteConfigDataManager.CONFIG_KEY_GAME)) config.getJSONObject(
            RemoteConfigDataManager.CONFIG_KEY_GAME
        ) else JSONObject()
        return FeatureConfig(gameObj, RemoteConfigDataManager.CONFIG_KEY_GAME)
    }

    fun createMiscConfig(
        config: JSONObject,
        clikConfig: FeatureConfig?,
        gameConfig: FeatureConfig?
    ): FeatureConfig {
        Log.d(TAG, "createMiscConfig:")
        val miscObj = JSONObject()
        val keys = config.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The safe call makes a null clik or game config skip no keys on its account.
            if (clikConfig?.contains(key) == true) {
                continue
            }
            if (gameConfig?.contains(key) == true) {
                continue
            }
            // Section keys and every files-prefixed key are left out, since those become their own
            // configs.
            if (key != RemoteConfigDataManager.CONFIG_KEY_GAME && key != RemoteConfigDataManager.CONFIG_KEY_CLIK) {
                if (!key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)) {
                    miscObj.put(key, config.get(key))
                }
            }
        }
        return FeatureConfig(miscObj, "configMisc")
    }

    suspend fun createFileConfigs(
        newConfig: JSONObject,
        context: Context,
        localStorage: TTPLocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): List<FeatureConfig> {
        Log.d(TAG, "createFileConfigs:")

        val filesConfigs = mutableListOf<FeatureConfig>()
        val keys = newConfig.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)) {
                // Keys whose value is not a JSON object are skipped without error.
                val featureJson = newConfig.optJSONObject(key)
                if (featureJson != null) {
                    val featureFiles = FilesConfigDownloader.downloadFeatureFiles(
                        featureJson, context, localStorage, httpConnectorFactory
                    ).getOrNull()
                    if (featureFiles != null) {
                        filesConfigs.add(
                            FeatureConfig(
                                featureSettings = featureFiles,
                                featureName = key.replace(RemoteConfigDataManager.CONFIG_KEY_FILES, "")
                            )
                        )
                    }
                }
            }
        }

        return filesConfigs
    }
}
