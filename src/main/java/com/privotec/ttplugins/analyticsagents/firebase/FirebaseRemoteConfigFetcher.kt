/*
 * Keeps a Firebase Remote Config instance configured and reports its values to a listener as a
 * JSON object. Construction first applies the fetch settings. If they are applied, it loads
 * defaults, then fetches and activates; otherwise it only reports the current values. Each load
 * reports the values through configPreFetch before fetching, then through onConfigUpdate after the
 * fetch, followed by onConfigFetchFinished with the elapsed seconds. forceReload runs the same
 * load on demand.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val appInfo: TTPAppInfo,
    private val listener: FirebaseRemoteConfigFetcherListener)
{
    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    companion object {
        // Used only outside debug mode; in debug mode the interval is zero, so fetches are not
        // throttled.
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS = 600L
        private const val FETCH_TIMEOUT_IN_SECONDS = 10L
    }

    init
    {
        setConfigSettings{ sucessful ->
            if(sucessful)
                // Runs only after the settings task succeeds, so the fetch uses the interval and
                // timeout set below.
                loadConfig()
            else
                sendConfigToListener()
        }
    }

    fun forceReload(){
        loadConfig()
    }

    private fun sendConfigToListener() {
        listener.onConfigUpdate(getFirebaseConfigAsJson())
    }

    private fun getFirebaseConfigAsJson(): JSONObject
    {
        val json = JSONObject()
        val allForSource = firebaseRemoteConfig.all
        for (key: String in allForSource.keys)
        {
            val firebaseValue = getValueNotStatic(key)
            // org.json removes a key that is put with a null value, so keys whose value comes from
            // the static source are left out of the result.
            json.put(key, firebaseValue?.let { asCorrectObject(it) })
        }
        return json
    }

    // Values coming from the static source are treated as absent.
    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue?
    {
        val firebaseValue: FirebaseRemoteConfigValue = firebaseRemoteConfig[key]
        return if (firebaseValue.source != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) firebaseValue else null
    }

    private fun loadConfig()
    {
        setDefaultConfig()
        listener.configPreFetch(getFirebaseConfigAsJson())

        val start: Long = TTPUtils.nowInMillis()

        firebaseRemoteConfig.fetch().addOnCompleteListener { fetchTask ->
            synchronized(this) {
                if (fetchTask.isSuccessful) {
                    firebaseRemoteConfig.activate().addOnCompleteListener {
                        sendConfigToListener()
                        // Seconds from just before the fetch until activation completes; for
                        // example, 2500 ms gives 2.5.
                        val elapsedSeconds = (TTPUtils.nowInMillis() - start).toDouble() / 1000
                        // Reports the activation result, so a successful fetch whose activation
                        // fails passes false with no exception.
                        listener.onConfigFetchFinished(elapsedSeconds, it.isSuccessful, null)
                    }
                }
                else {
                    sendConfigToListener()
                    val elapsedSeconds = (TTPUtils.nowInMillis() - start).toDouble() / 1000
                    listener.onConfigFetchFinished(elapsedSeconds, false, fetchTask.exception)
                }
            }
        }
    }

    private fun setDefaultConfig() {
        val fileUtils = serviceMap.getService(TTPFileUtils::class.java)
        val defaultSettings = fileUtils.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)
        var defaults: Map<String, Any> = LinkedHashMap()
        try {
            // If the file does not parse, the empty map stays and is passed on as the defaults.
            defaults = TTPUtils.jsonKeyValueToMap(defaultSettings)
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
        firebaseRemoteConfig.setDefaultsAsync(defaults)
    }

    private fun setConfigSettings(callback: (Boolean) -> Unit)
    {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(if (TTPUtils.isDebugMode()) 0 else MINIMUM_FETCH_INTERVAL_IN_SECONDS)
            .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener {
            callback(it.isSuccessful)
        }
    }

    /**
     * Tries, in order, a JSON object, a boolean (only for the text true or false in any case), a
     * whole number, a decimal and finally the raw string, ignoring each failed attempt. For
     * example, "42" becomes Long 42, "4.5" fails asLong and becomes Double 4.5, and "abc" stays a
     * String.
     */
    private fun asCorrectObject(firebaseValue: FirebaseRemoteConfigValue): Any? {
        val valueString = firebaseValue.asString()
        var obj: Any? = null

        try { obj = JSONObject(valueString) } catch (e: Throwable) { }
        if (obj == null && (valueString.equals("true", ignoreCase = true) || valueString.equals("false", ignoreCase = true)))
        {
            try { obj = firebaseValue.asBoolean() }
            catch (e: Throwable) { }
        }
        if (obj == null) {
            try { obj = firebaseValue.asLong() }
            catch (e: Throwable) { }
        }
        if (obj == null) {
            try { obj = firebaseValue.asDouble() }
            catch (e: Throwable) { }
        }
        if (obj == null) {
            obj = firebaseValue.asString()
        }

        return obj
    }
}
