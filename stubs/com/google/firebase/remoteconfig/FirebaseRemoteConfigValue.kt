// Stand-in for the Firebase Remote Config client's value (served by no registry reached here).
// source: 2 for a remote value, 1 for a default, 0 for none (then the value is "").
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String, val source: Int) {
    fun asString(): String = value

    /**
     * Accepts only true/false here. The real client also accepts forms such as 1, yes and on.
     */
    fun asBoolean(): Boolean = value.lowercase().toBooleanStrict()

    fun asLong(): Long = value.toLong()

    fun asDouble(): Double = value.toDouble()
}
