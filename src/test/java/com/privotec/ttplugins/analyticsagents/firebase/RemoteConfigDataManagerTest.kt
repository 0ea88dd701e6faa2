/*
 * Drives RemoteConfigDataManager with hand-built configs. manage waits for the newConfigReady
 * callback before any assertion runs. Features are objects with parameters and meta_data, and
 * their parameters are served together with the plain top-level keys. Every newManager call in a
 * test shares the same localStorage, so a later manager sees what an earlier one stored, such as
 * sticky features and saved files. File features are zips written to the temporary folder and
 * reached through file: URLs.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.privotec.ttplugins.analyticsagents.firebase.models.FilesConfigDownloader
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigDataManagerTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val localStorage = TTPLocalStorage(context)

    private fun newManager() = RemoteConfigDataManager(TTPAppInfo(context), localStorage, TTPHttpConnectorFactory())

    /**
     * This feeds the config and blocks for up to 10 seconds waiting for newConfigReady, failing
     * the test if it never comes. Returning the manager lets a test build and load it in one
     * expression.
     */
    private fun RemoteConfigDataManager.manage(config: String): RemoteConfigDataManager {
        val ready = CountDownLatch(1)
        manageNewConfig(JSONObject(config)) { ready.countDown() }
        assertTrue("newConfigReady was not called", ready.await(10, TimeUnit.SECONDS))
        return this
    }

    /**
     * This builds one feature in the parameters/meta_data shape that FeatureConfig reads.
     */
    private fun feature(parameters: String, metaData: String) = """{"parameters": $parameters, "meta_data": $metaData}"""

    @Test
    fun manageNewConfigSplitsFeaturesAndServesValues() {
        val manager = newManager().manage("""{
            "clikConfig": ${feature("""{"ads": 3}""", """{"setting": "clik_a", "setting_id": "7"}""")},
            "gameConfig": ${feature("""{"level": "hard", "lives": 5}""", """{"setting": "game_b"}""")},
            "lives": 1, "coins": 12}""")

        assertEquals(3, manager.getValue("ads"))
        // lives is in gameConfig as 5 and at top level as 1. The test expects the feature's 5 to
        // be served, and getKeys to list lives only once.
        assertEquals(5, manager.getValue("lives"))
        assertEquals(12, manager.getValue("coins"))
        assertNull(manager.getValue("missing"))
        assertEquals(listOf("ads", "level", "lives", "coins"), manager.getKeys())
        assertEquals(setOf("ads", "level", "lives", "coins"), manager.getAll().keys().asSequence().toSet())
        assertEquals("""{"ads":3,"coins":12}""", manager.getJsonForKeys(setOf("ads", "coins")).toString())
        // The event value is setting and setting_id joined by a semicolon. gameConfig has no
        // setting_id, so its value ends in an empty part, giving "game_b;".
        assertEquals(mapOf("clikConfig" to "clik_a;7", "gameConfig" to "game_b;"), manager.getMetadataParamsForEvent())
    }

    @Test
    fun stickyFeatureIsKeptWhileItsExperimentIsActive() {
        val stickyClik = feature("""{"ads": 1}""", """{"experiment_id": "exp1", "Sticky": true}""")
        val first = newManager().manage("""{"clikConfig": $stickyClik, "gameConfig": ${feature("{}", "{}")}}""")
        // clikConfig is stored as sticky under experiment exp1. gameConfig has empty metadata, so
        // it reports false.
        assertEquals(mapOf("clikConfig" to "true", "gameConfig" to "false"), first.getStickyInfo())

        val newClik = feature("""{"ads": 2}""", """{"experiment_id": "exp2"}""")
        // exp1 is still listed in active_clok_experiments, so the stored clikConfig with ads 1 is
        // expected over the new one with ads 2.
        val active = newManager().manage("""{"clikConfig": $newClik, "active_clok_experiments": "exp0;exp1"}""")
        assertEquals(1, active.getValue("ads"))

        // The new config has no clikConfig, yet the stored sticky one still serves ads while exp1
        // is active.
        val missing = newManager().manage("""{"active_clok_experiments": "exp1"}""")
        assertEquals(1, missing.getValue("ads"))

        // exp1 is no longer active, so the new clikConfig replaces the stored one and is no longer
        // reported as sticky.
        val ended = newManager().manage("""{"clikConfig": $newClik, "active_clok_experiments": "exp2"}""")
        assertEquals(2, ended.getValue("ads"))
        assertFalse(ended.getStickyInfo().getValue("clikConfig").toBoolean())
    }

    /**
     * Every call writes to the same levels.zip in the test's temporary folder.
     */
    private fun zip(vararg entries: Pair<String, String>): File {
        val zip = File(temporaryFolder.root, "levels.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return zip
    }

    /**
     * This gives the file's MD5 as lowercase hex, the form passed as md5checksum in these configs.
     */
    private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * The config has a plain coins key and a fileConfig_levels feature. The assertions expect the
     * feature to be served under levels, the name after the fileConfig_ prefix.
     */
    private fun fileConfig(zip: File, md5: String) = """{"coins": 12, "fileConfig_levels": ${feature(
        """{"url": "${zip.toURI()}"}""", """{"md5checksum": "$md5", "setting": "lv", "setting_id": "3"}""")}}"""

    @Test
    fun fileConfigFeatureIsDownloadedAndUnzipped() {
        val zip = zip("a.txt" to "alpha", "sub/b.txt" to "beta")
        val md5 = md5(zip)
        val manager = newManager().manage(fileConfig(zip, md5))

        // The served value maps each zip entry path, including sub/b.txt, to the path of its
        // unzipped file.
        val levels = manager.getValue("levels") as JSONObject
        assertEquals("alpha", File(levels.getString("a.txt")).readText())
        assertEquals("beta", File(manager.getAll().getJSONObject("levels").getString("sub/b.txt")).readText())
        assertEquals(mapOf("levels" to md5), manager.getFileConfigsMD5Map())
        assertEquals("lv;3", manager.getMetadataParamsForEvent()["levels"])

        // the zip's URL no longer answers: the files saved for that md5 are used
        zip.delete()
        val again = newManager().manage(fileConfig(zip, md5))
        assertEquals(levels.getString("a.txt"), (again.getValue("levels") as JSONObject).getString("a.txt"))
    }

    @Test
    fun fileConfigFeatureIsLeftOutWhenItsZipFails() {
        val zip = zip("a.txt" to "alpha")
        // The checksum does not match the zip's, so only levels is dropped and coins is still
        // served.
        val wrongMd5 = newManager().manage(fileConfig(zip, "0".repeat(32)))
        assertNull(wrongMd5.getValue("levels"))
        assertEquals(12, wrongMd5.getValue("coins"))

        // The URL points into a folder that does not exist, so the download fails even though the
        // md5 is right.
        val unreachable = newManager().manage(fileConfig(File(temporaryFolder.root, "gone/levels.zip"), md5(zip)))
        assertNull(unreachable.getValue("levels"))
        assertEquals(12, unreachable.getValue("coins"))
    }

    @Test
    fun unzipFileSkipsEntriesOutsideTheDestination() {
        // Extracting ../evil.txt as named would place it outside out. Only ok.txt is expected, and
        // nothing is written to the parent folder.
        val zip = zip("../evil.txt" to "x", "ok.txt" to "y")
        val files = FilesConfigDownloader.unzipFile(zip, File(temporaryFolder.root, "out").path)
        assertEquals(setOf("ok.txt"), files.keys)
        assertFalse(File(temporaryFolder.root, "evil.txt").exists())
    }
}
