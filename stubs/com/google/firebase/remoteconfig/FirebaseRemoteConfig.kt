// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config, served by no registry reached here).
// The remote template is one JSON object, key to value, read from the URL in the system property firebase.remoteconfig.url.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import java.net.URL
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    companion object {
        private const val URL_PROPERTY = "firebase.remoteconfig.url"
        const val VALUE_SOURCE_STATIC = 0
        private const val VALUE_SOURCE_DEFAULT = 1
        private const val VALUE_SOURCE_REMOTE = 2
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }

    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var remote: Map<String, String> = emptyMap()

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults.keys + remote.keys).associateWith { getValue(it) }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Task()
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Task()
    }

    /**
     * In this stub the template is read and parsed synchronously on every call, and the Task
     * returned has already finished. Firebase instead fetches in the background and honours the
     * minimum fetch interval.
     */
    fun fetch(): Task<Void?> = try {
        val url = System.getProperty(URL_PROPERTY) ?: throw IllegalStateException("$URL_PROPERTY is not set")
        val connection = URL(url).openConnection()
        connection.connectTimeout = (settings.fetchTimeoutInSeconds * 1000).toInt()
        connection.readTimeout = connection.connectTimeout
        val template = JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
        fetched = template.keys().asSequence().associateWith { template.get(it).toString() }
        Task()
    } catch (e: Exception) {
        Task(e)
    }

    fun activate(): Task<Boolean> {
        fetched?.let { remote = it }
        fetched = null
        return Task()
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        remote[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
            ?: defaults[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
            ?: FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
}

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = getValue(key)
