/*
 * Wires FirebaseRemoteConfigFetcher to RemoteConfigDataManager: each config the fetcher reports
 * through onConfigUpdate is passed to manageNewConfig, and the served values are printed once the
 * manager reports the config ready. The latch keeps run from returning before that first printout,
 * for up to 30 seconds.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test: does the host's part under Robolectric, fetching the template at firebase.remoteconfig.url and printing
 * the config as RemoteConfigDataManager serves it. Started from the README.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val appInfo = TTPAppInfo(context)
        val serviceMap = TTPServiceManager.ServiceMap(TTPFileUtils())
        val dataManager = RemoteConfigDataManager(appInfo, TTPLocalStorage(context), TTPHttpConnectorFactory())
        // The latch is counted down only in the ready callback, so if no config is ever delivered,
        // run waits the full 30 seconds.
        val ready = CountDownLatch(1)

        FirebaseRemoteConfigFetcher(serviceMap, appInfo, object : FirebaseRemoteConfigFetcherListener {
            override fun configPreFetch(config: JSONObject) {
                println("Defaults before the fetch: $config")
            }

            override fun onConfigUpdate(config: JSONObject) {
                // Every update goes through the manager. The printouts run in its ready callback
                // so that they show the processed config rather than the raw one.
                dataManager.manageNewConfig(config) {
                    println("All values: ${dataManager.getAll()}")
                    println("Metadata for events: ${dataManager.getMetadataParamsForEvent()}")
                    println("Sticky features: ${dataManager.getStickyInfo()}")
                    // Both values are looked up by plain key; the labels only say where each is
                    // expected in the template, and a key that is absent prints null.
                    println("ads_interval (clikConfig): ${dataManager.getValue("ads_interval")}")
                    println("coins (misc): ${dataManager.getValue("coins")}")
                    ready.countDown()
                }
            }

            override fun onConfigFetchFinished(fetchDurationSeconds: Double, success: Boolean, exception: Exception?) {
                println("Fetch finished: success=$success in $fetchDurationSeconds s${exception?.let { ", $it" } ?: ""}")
            }
        })
        // The result of await is ignored, so the run ends quietly after the timeout even if
        // nothing was printed.
        ready.await(30, TimeUnit.SECONDS)
    }
}
