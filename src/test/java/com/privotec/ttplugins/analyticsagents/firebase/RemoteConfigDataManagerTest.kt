package com.privotec.ttplugins.analyticsagents.firebase

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigDataManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val localStorage = TTPLocalStorage(context)

    private fun newManager() = RemoteConfigDataManager(TTPAppInfo(context), localStorage, TTPHttpConnectorFactory())

    private fun RemoteConfigDataManager.manage(config: String): RemoteConfigDataManager {
        val ready = CountDownLatch(1)
        manageNewConfig(JSONObject(config)) { ready.countDown() }
        assertTrue("newConfigReady was not called", ready.await(10, TimeUnit.SECONDS))
        return this
    }

    private fun feature(parameters: String, metaData: String) = """{"parameters": $parameters, "meta_data": $metaData}"""

    @Test
    fun manageNewConfigSplitsFeaturesAndServesValues() {
        val manager = newManager().manage("""{
            "clikConfig": ${feature("""{"ads": 3}""", """{"setting": "clik_a", "setting_id": "7"}""")},
            "gameConfig": ${feature("""{"level": "hard", "lives": 5}""", """{"setting": "game_b"}""")},
            "lives": 1, "coins": 12}""")

        assertEquals(3, manager.getValue("ads"))
        assertEquals(5, manager.getValue("lives"))
        assertEquals(12, manager.getValue("coins"))
        assertNull(manager.getValue("missing"))
        assertEquals(listOf("ads", "level", "lives", "coins"), manager.getKeys())
        assertEquals(setOf("ads", "level", "lives", "coins"), manager.getAll().keys().asSequence().toSet())
        assertEquals("""{"ads":3,"coins":12}""", manager.getJsonForKeys(setOf("ads", "coins")).toString())
        assertEquals(mapOf("clikConfig" to "clik_a;7", "gameConfig" to "game_b;"), manager.getMetadataParamsForEvent())
    }

    @Test
    fun stickyFeatureIsKeptWhileItsExperimentIsActive() {
        val stickyClik = feature("""{"ads": 1}""", """{"experiment_id": "exp1", "Sticky": true}""")
        val first = newManager().manage("""{"clikConfig": $stickyClik, "gameConfig": ${feature("{}", "{}")}}""")
        assertEquals(mapOf("clikConfig" to "true", "gameConfig" to "false"), first.getStickyInfo())

        val newClik = feature("""{"ads": 2}""", """{"experiment_id": "exp2"}""")
        val active = newManager().manage("""{"clikConfig": $newClik, "active_clok_experiments": "exp0;exp1"}""")
        assertEquals(1, active.getValue("ads"))

        val missing = newManager().manage("""{"active_clok_experiments": "exp1"}""")
        assertEquals(1, missing.getValue("ads"))

        val ended = newManager().manage("""{"clikConfig": $newClik, "active_clok_experiments": "exp2"}""")
        assertEquals(2, ended.getValue("ads"))
        assertFalse(ended.getStickyInfo().getValue("clikConfig").toBoolean())
    }
}
