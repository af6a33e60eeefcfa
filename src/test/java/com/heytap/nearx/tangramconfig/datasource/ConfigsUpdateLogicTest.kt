/*
 * Drives ConfigsUpdateLogic end to end against a local ConfigServer: the update check, downloads
 * verified with signatureKey, storage in DirConfig, and the callbacks it reports. Progress signals
 * go into a blocking queue that tests poll with a 10 s limit, while config events collect in a
 * list checked afterwards. The HTTP wrapper counts server checks and can park them on a latch, so
 * a second request can start while one is in flight.
 */
package com.heytap.nearx.tangramconfig.datasource

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.heytap.configkit.KitAppProvider
import com.heytap.configserver.ConfigServer
import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHost
import com.heytap.nearx.tangramconfig.api.IConfigStateListener
import com.heytap.nearx.tangramconfig.api.IInnerConfigUpdateListener
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.heytap.nearx.tangramconfig.kit.KitSdk
import com.heytap.nearx.tangramconfig.net.CloudHttpResponse
import com.heytap.nearx.tangramconfig.net.HttpUrlConnectionClient
import com.heytap.nearx.tangramconfig.net.ICloudHttpClient
import com.heytap.nearx.tangramconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.tangramconfig.stat.DefaultStatLogic
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigsUpdateLogicTest {
    // public key of the config server stand-in's test signing key
    private val signatureKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECcyQIbD1F/MMktl+ix2Ls0zFakrezBQ8i3QRj3G9RAbb1oaoeijqV8n87RNCaZUzJtAqHrrbbGsrh0GHBSs6zg=="
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ConfigServer()
    private val dir = DirConfig(context, "demo")
    private val events = CopyOnWriteArrayList<String>()
    private val signals = LinkedBlockingQueue<String>()
    private val checks = AtomicInteger()
    private val entered = CountDownLatch(1)
    /**
     * Set only by the concurrency test. While it stays closed, each server check blocks in send.
     */
    private var hold: CountDownLatch? = null

    private val http = object : ICloudHttpClient {
        val real = HttpUrlConnectionClient()
        override fun send(method: String, url: String, body: ByteArray?, headers: Map<String, String>): CloudHttpResponse {
            // Only URLs holding this substring count as checks. Downloads pass straight through,
            // uncounted and unblocked.
            if (url.contains("heckUpdate")) {
                checks.incrementAndGet()
                entered.countDown()
                // Signals entry before blocking, so the test knows the check is in flight before
                // it sends the second request.
                hold?.await()
            }
            return real.send(method, url, body, headers)
        }
    }

    private val listener = object : IConfigStateListener {
        override fun onNetStateChanged(netType: String) {}
        override fun onConfigVersionChecking(configId: String) {}
        override fun onConfigNewVersion(configType: Int, configId: String, version: Int) {
            events += "new $configId $version"
        }
        override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) {
            events += "updated $configId $version"
        }
        override fun onConfigLoadFailed(configType: Int, configId: String, code: Int, throwable: Throwable) {
            events += "failed $configId $code"
        }
    }

    private val inner = object : IInnerConfigUpdateListener {
        override fun onProgress(progress: Int) {
            signals += "progress $progress"
        }
        override fun onConfigUpdateProgress(checkupdateInfo: CheckupdateInfo, configVersionInfo: ConfigVersionInfo) {
            // Only progress 100 becomes "checked", which marks a finished server check.
            if (checkupdateInfo.progress == 100) signals += "checked"
        }
        override fun onConfigUpdateAfter(configVersionInfo: ConfigVersionInfo) {
            events += "after ${configVersionInfo.configCode}"
        }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The same wrapper serves both the check request and the downloads, so counting and blocking
     * see every request.
     */
    private fun newLogic(url: String): ConfigsUpdateLogic {
        val ctrl = TangramConfigCtrl(context, inner)
        return ConfigsUpdateLogic(
            CheckUpdateRequestV5(http, ctrl.logger), dir, ctrl, listener, http, AreaHost(url),
            DefaultRetryPolicy(), signatureKey, DefaultStatLogic("demo")
        )
    }

    // each check on a fresh logic; returns the first completion signal
    private fun check(url: String, vararg codes: String): String? {
        signals.clear()
        newLogic(url).requestUpdateConfigs(context, "demo", codes.toList())
        return signals.poll(10, TimeUnit.SECONDS)
    }

    private fun dbValue(path: String, posId: String): String =
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT max_per_day FROM config WHERE pos_id = ?", arrayOf(posId)).use {
                it.moveToFirst()
                it.getString(0)
            }
        }

    @Test
    fun updatesChangedConfigsFromServer() {
        assertEquals("checked", check(server.url, "ad_text", "ad_rules"))

        assertEquals(2, dir.configVersion("ad_text"))
        assertEquals(3, dir.configVersion("ad_rules"))
        assertEquals(3, dir.configMaxVersion("ad_rules"))
        assertEquals(7, dir.productVersion())
        assertTrue(File(dir.filePath("ad_text", 2, 2)).readText().contains("Sponsored"))
        // ad_rules arrives as a SQLite database whose pos 1002 row holds max_per_day 3.
        assertEquals("3", dbValue(dir.filePath("ad_rules", 3, 1), "1002"))
        assertTrue(events.containsAll(listOf("new ad_text 2", "new ad_rules 3", "after ad_text", "after ad_rules")))

        // the stored versions are what the next check sends: nothing to update
        signals.poll(10, TimeUnit.SECONDS) // the first check's closing "progress 100"
        // Draining that signal first stops it from landing after check() clears the queue and
        // being read as the second check's result. Events are cleared so only the second check's
        // remain, and none of them is new, updated or failed.
        events.clear()
        assertEquals("checked", check(server.url, "ad_text", "ad_rules"))
        assertEquals(listOf("after noneedupdate"), events)
    }

    @Test
    fun tamperedFileOrNoAddressStoresNothing_versionMinusOneDeletes() {
        // A file that fails verification ends with "progress 100" and no "checked". Version 4 is
        // announced, then a failure with code 1.
        assertEquals("progress 100", check(server.url, "ad_bad"))
        assertEquals(listOf("new ad_bad 4", "failed ad_bad 1"), events)
        // The version stays Int.MIN_VALUE and the version 4 file is absent, so nothing of the
        // rejected download is kept.
        assertEquals(Int.MIN_VALUE, dir.configVersion("ad_bad"))
        assertFalse(File(dir.filePath("ad_bad", 4, 2)).exists())

        events.clear()
        // An empty host fails with -101 before any request. checks is still 1, from the ad_bad
        // check.
        assertEquals("progress 100", check("", "ad_text"))
        assertEquals(listOf("failed ad_text -101"), events)
        assertEquals(1, checks.get())

        // Seeds version 1 with a file on disk. A check that leaves ad_gone at -1 must delete that
        // file and report updated with -1.
        val old = File(dir.filePath("ad_gone", 1, 2)).apply { writeText("old") }
        dir.updateConfigVersion("ad_gone", 1)
        events.clear()
        assertEquals("checked", check(server.url, "ad_gone"))
        assertFalse(old.exists())
        assertEquals(-1, dir.configVersion("ad_gone"))
        assertEquals(listOf("updated ad_gone -1"), events)
    }

    @Test
    fun sameCodesAskedTwiceAtOnceAreCheckedOnce() {
        hold = CountDownLatch(1)
        val logic = newLogic(server.url)
        logic.requestUpdateConfigs(context, "demo", listOf("ad_text"))
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        logic.requestUpdateConfigs(context, "demo", listOf("ad_text"))
        // The duplicate request ends at once with "progress 100" while the first is still blocked,
        // and it never reaches the server.
        assertEquals("progress 100", signals.poll(10, TimeUnit.SECONDS))
        hold!!.countDown()
        assertEquals("checked", signals.poll(10, TimeUnit.SECONDS))
        assertEquals(1, checks.get())
        assertEquals(2, dir.configVersion("ad_text"))
    }

    @Test
    fun aRequestThatDefersTheServerCheckFreesItsCodes() {
        val logic = newLogic(server.url)
        // sync = false defers the server check, so this request ends with "progress 100" and makes
        // no check.
        logic.requestUpdateConfigs(context, "demo", listOf("ad_text"), sync = false)
        assertEquals("progress 100", signals.poll(10, TimeUnit.SECONDS))
        // Had the deferred request kept ad_text reserved, this call would be dropped as a
        // duplicate. Instead it checks.
        logic.requestUpdateConfigs(context, "demo", listOf("ad_text"))
        assertEquals("checked", signals.poll(10, TimeUnit.SECONDS))
        assertEquals(1, checks.get())
    }

    @Test
    fun kitModeTakesConfigsFromKitAndRefusesBadSignature() {
        // Registers KitAppProvider under KitSdk.AUTHORITY and points it at the same server.
        // forceKit makes the logic take the kit path.
        Robolectric.setupContentProvider(KitAppProvider::class.java, KitSdk.AUTHORITY)
        KitAppProvider.server = server
        KitAppProvider.forceKit = true
        try {
            assertEquals("checked", check(server.url, "ad_rules", "ad_bad"))
        } finally {
            // forceKit is set on the class, so it is reset even when the assert fails.
            KitAppProvider.forceKit = false
        }
        // No HTTP check at all, because the configs came through the provider.
        assertEquals(0, checks.get())
        assertEquals(3, dir.configVersion("ad_rules"))
        assertEquals("5", dbValue(dir.filePath("ad_rules", 3, 1), "1001"))
        // ad_bad still fails its check on the kit path and is not stored.
        assertTrue(events.any { it.startsWith("failed ad_bad") })
        assertEquals(Int.MIN_VALUE, dir.configVersion("ad_bad"))
    }
}
