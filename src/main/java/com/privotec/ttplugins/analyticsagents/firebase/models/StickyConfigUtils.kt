package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import org.json.JSONObject

/**
 * Utility class to handle sticky features in config
 */
object StickyConfigUtils {

    private const val TAG = "StickyConfigUtils"
    private const val STICKY_FEATURES_JSON_KEY = "sticky_features_json"
    private const val ACTIVE_CLOK_EXPERIMENTS = "active_clok_experiments"

    /**
     * Updates features in new config with sticky features.
     * In case a saved sticky feature is still active, it will be used instead of the feature provided in newConfig.
     * In case a saved sticky feature is not found in the new config for some reason, the
     * saved feature will be used anyway.
     */
    fun getAndHandleStickyData(
        newConfig: JSONObject,
        localStorage: TTPLocalStorage
    ): JSONObject {
        Log.d(TAG, "getAndHandleStickyData: newConfig: ${newConfig}")
        // At the end, featuresToSave replaces the whole stored sticky set. A previously saved
        // feature that is not put here is dropped from storage.
        val featuresToSave = JSONObject()
        val featuresToUse = JSONObject()
        val savedStickyConfig: JSONObject = getSavedStickyConfig(localStorage)
        Log.d(TAG, "getAndHandleStickyData: saved sticky features: ${savedStickyConfig}")

        val activeClokList = newConfig.optString(ACTIVE_CLOK_EXPERIMENTS).split(";")
        val gameObj: JSONObject? = newConfig.optJSONObject(RemoteConfigDataManager.CONFIG_KEY_GAME)
        val gameParams: JSONObject? = gameObj?.optJSONObject("parameters")

        val keys = newConfig.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (isFeature(key)) {
                Log.d(TAG, "getAndHandleStickyData: $key is a feature")
                // key is a feature:
                val newFeature = newConfig.optJSONObject(key)
                if (newFeature != null) {
                    val savedFeature = savedStickyConfig.optJSONObject(key)
                    val savedFeatureId = getIdForFeature(savedFeature)
                    // A saved feature overrides the new one only while its experiment id appears
                    // in the semicolon-separated active list. It is re-saved so it stays sticky
                    // next time.
                    if (savedFeature != null && savedFeatureId != null && activeClokList.contains(savedFeatureId)) {
                        // Saved sticky feature is still active, use it
                        Log.d(TAG, "getAndHandleStickyData: saved sticky $key is still active, using and saving saved sticky $key")
                        // runCatching swallows a JSONException from put, so that feature is left
                        // out instead of aborting the whole merge.
                        runCatching {
                            featuresToSave.put(key, savedFeature)
                            featuresToUse.put(key, savedFeature)
                        }
                    } else {
                        // No sticky saved feature available or not active any more, use new feature:
                        Log.d(TAG, "getAndHandleStickyData: saved sticky $key not found or is not active, using new $key feature")
                        // Only new features whose meta data flags them sticky are stored. Missing
                        // meta data or a missing flag counts as not sticky.
                        if (getStickyForFeature(newFeature)) {
                            // New feature is sticky, save it for the future
                            Log.d(TAG, "getAndHandleStickyData: new $key feature is marked as sticky, saving new $key feature")
                            featuresToSave.put(key, newFeature)
                        }
                        featuresToUse.put(key, newFeature)
                    }
                }
            } else {
                // key is NOT a feature:
                Log.d(TAG, "getAndHandleStickyData: $key is not a feature")
                // Non-feature keys that also appear in the game parameters are left out of the
                // top-level result.
                if (gameParams?.has(key) == true)
                    Log.d(TAG, "getAndHandleStickyData: $key is not a feature but it is a parameter that we need to ignore.")
                else
                    runCatching {
                        featuresToUse.put(key, newConfig.get(key))
                    }
            }
        }
        // Try adding saved stickies that might not be in the new config for some reason:
        val savedFeatures = savedStickyConfig.keys()
        while (savedFeatures.hasNext()) {
            val key = savedFeatures.next()
            // Any saved key not already in featuresToUse is restored and re-saved. A saved sticky
            // therefore survives for as long as it is absent from incoming configs.
            if (!featuresToUse.has(key)) {
                Log.d(TAG, "getAndHandleStickyData: saved feature $key found, but doesn't exist in new config, will use saved feature")
                runCatching {
                    featuresToUse.put(key, savedStickyConfig.opt(key))
                    // keep on using this saved feature again!
                    featuresToSave.put(key, savedStickyConfig.opt(key))
                }
            }
        }
        // Save features for future use:
        localStorage.setString(STICKY_FEATURES_JSON_KEY, featuresToSave.toString())
        return featuresToUse
    }

    private fun getIdForFeature(feature: JSONObject?): String? {
        return feature?.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)?.optString("experiment_id")
    }

    private fun getStickyForFeature(feature: JSONObject): Boolean {
        return feature.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true
    }

    /**
     * Determines if this key is a feature--clik, game, file, ect... and not a parameter.
     */
    private fun isFeature(key: String) =
        key == RemoteConfigDataManager.CONFIG_KEY_CLIK
                || key == RemoteConfigDataManager.CONFIG_KEY_GAME
                || key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)

    private fun getSavedStickyConfig(ttpLocalStorage: TTPLocalStorage): JSONObject {
        val savedFeaturesJsonString = ttpLocalStorage.getString(STICKY_FEATURES_JSON_KEY)
        var savedConfig = JSONObject()
        // A missing or unparsable stored string gives an empty object. Every feature is then
        // handled as if nothing was saved.
        if (savedFeaturesJsonString != null) {
            runCatching {
                savedConfig = JSONObject(savedFeaturesJsonString)
            }
        }
        return savedConfig
    }

}
