/*
 * Checks FirebaseRemoteConfigFetcher through its listener. The listener fields record the last
 * config and fetch outcome, and each assertion reads them straight after the constructor or
 * forceReload returns, so the test expects the callbacks to have run by then. The URL property
 * points first at a file that does not exist, then at a temp template that is rewritten between
 * reloads.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseRemoteConfigFetcherTest {
    /**
     * These hold the last values passed to the listener and stay null until the first callback, so
     * the !! in the test fails if a callback was never made.
     */
    private var preFetch: JSONObject? = null
    private var update: JSONObject? = null
    private var success: Boolean? = null
    private var exception: Exception? = null

    private val listener = object : FirebaseRemoteConfigFetcherListener {
        override fun configPreFetch(config: JSONObject) { preFetch = config }
        override fun onConfigUpdate(config: JSONObject) { update = config }
        override fun onConfigFetchFinished(fetchDurationSeconds: Double, success: Boolean, exception: Exception?) {
            this@FirebaseRemoteConfigFetcherTest.success = success
            this@FirebaseRemoteConfigFetcherTest.exception = exception
        }
    }

    @After
    fun clearUrl() {
        // The property is process-wide, so it is cleared after each test so that it cannot reach
        // other tests run in the same JVM.
        System.clearProperty("firebase.remoteconfig.url")
    }

    @Test
    fun fetchDeliversDefaultsThenRemoteValuesTyped() {
        val template = File.createTempFile("template", ".json").apply { deleteOnExit() }
        // This names a sibling of the temp file that is never created, so opening the URL fails.
        System.setProperty("firebase.remoteconfig.url", File(template.parent, "missing.json").toURI().toString())
        val fetcher = FirebaseRemoteConfigFetcher(
            TTPServiceManager.ServiceMap(TTPFileUtils()), TTPAppInfo(RuntimeEnvironment.getApplication()), listener)

        // unreachable template: the defaults alone, and a failed fetch
        assertEquals(100L, preFetch!!.get("coins"))
        assertEquals("normal", update!!.get("difficulty"))
        assertEquals(true, update!!.get("music_on"))
        assertFalse(success!!)
        assertNotNull(exception)

        // The template's values are all strings, and clikConfig holds JSON as a string. The
        // assertions below expect the fetcher to turn them into a JSONObject, a Boolean, a Long
        // and a Double, and to leave greeting a String.
        template.writeText("""{"clikConfig": "{\"parameters\":{\"ads\":3}}", "music_on": "false", "coins": "12",
            "speed": "1.5", "greeting": "hello"}""")
        System.setProperty("firebase.remoteconfig.url", template.toURI().toString())
        fetcher.forceReload()
        assertEquals(3, (update!!.get("clikConfig") as JSONObject).getJSONObject("parameters").getInt("ads"))
        assertEquals(false, update!!.get("music_on"))
        assertEquals(12L, update!!.get("coins"))
        assertEquals(1.5, update!!.get("speed"))
        assertEquals("hello", update!!.get("greeting"))
        // gravity is not in the template, so this value comes from the defaults, served alongside
        // the remote values.
        assertEquals(9.8, update!!.get("gravity"))
        assertTrue(success!!)

        // This template has no coins, and coins falls back to its default of 100, so keys from the
        // previous fetch are not carried over.
        template.writeText("""{"greeting": "bye"}""")
        fetcher.forceReload()
        assertEquals("bye", update!!.get("greeting"))
        assertEquals(100L, update!!.get("coins"))
    }
}
