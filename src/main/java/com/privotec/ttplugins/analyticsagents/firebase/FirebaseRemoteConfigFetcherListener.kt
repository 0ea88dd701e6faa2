package com.privotec.ttplugins.analyticsagents.firebase

import org.json.JSONObject

/**
 * Told by FirebaseRemoteConfigFetcher of the config: the defaults before a fetch, the config after it, and how the fetch went.
 */
interface FirebaseRemoteConfigFetcherListener {
    /**
     * Receives the defaults alone, before any fetched value is applied.
     */
    fun configPreFetch(config: JSONObject)
    fun onConfigUpdate(config: JSONObject)
    fun onConfigFetchFinished(fetchDurationSeconds: Double, success: Boolean, exception: Exception?)
}
