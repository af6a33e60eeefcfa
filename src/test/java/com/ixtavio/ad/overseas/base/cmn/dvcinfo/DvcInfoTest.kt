/*
 * Checks UATool's order for the web user agent and OSBuildTool's handling of nulls. A first read
 * serves what preferences hold and starts a refresh that writes the current WebSettings default
 * back to preferences. The value already served stays for the process, and with nothing in memory
 * or preferences the default is read directly. Build fields that are null come back as empty
 * strings.
 */
package com.ixtavio.ad.overseas.base.cmn.dvcinfo

import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import com.ixtavio.ad.overseas.base.cmn.dvcinfo.utils.SharePrefsUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DvcInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun webUaFromPreferencesFirstThenRefreshed() {
        // An empty memo and no update flag give the state of a fresh process, so the read below
        // goes to preferences and starts the refresh.
        ReflectionHelpers.setStaticField(UATool::class.java, "sWebUA", "")
        ReflectionHelpers.setStaticField(UATool::class.java, "sWebUAUpdated", false)
        ShadowWebSettings.setDefaultUserAgent("web-ua/2")
        SharePrefsUtil.setWebUA(app, "web-ua/1")
        val refreshed = CountDownLatch(1)
        val prefs = app.getSharedPreferences("ad_overseas_dvcinfo", 0)
        // The latch opens on the first preferences change, which here is the refresh writing the
        // new agent.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refreshed.countDown() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        assertEquals("web-ua/1", UATool.getWebUA(app))
        // Checks the latch every 10 ms and idles the main looper in between, so a refresh that
        // runs on the main looper can finish.
        while (!refreshed.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        assertEquals("web-ua/2", SharePrefsUtil.getWebUA(app))
        // Preferences now hold web-ua/2, but this process keeps answering web-ua/1.
        assertEquals("web-ua/1", UATool.getWebUA(app))
        // next process, nothing stored
        ReflectionHelpers.setStaticField(UATool::class.java, "sWebUA", "")
        prefs.edit().clear().commit()
        ShadowWebSettings.setDefaultUserAgent("web-ua/3")
        // With memory and preferences empty, the read falls through to WebSettings' current
        // default.
        assertEquals("web-ua/3", UATool.getWebUA(app))
        System.setProperty("http.agent", "sys-ua")
        // getSysUA follows the http.agent system property.
        assertEquals("sys-ua", UATool.getSysUA())
    }

    @Test
    fun buildInfoWithNullAsEmpty() {
        ShadowBuild.setModel("M1")
        assertEquals("M1 ${Build.VERSION.SDK_INT}", "${OSBuildTool.getModel()} ${OSBuildTool.getAnVerCode()}")
        // Nulls each Build field the getters read, so the concatenation is "" only if every getter
        // maps null to empty.
        for (f in listOf("MODEL", "BRAND", "MANUFACTURER", "DISPLAY", "ID")) ReflectionHelpers.setStaticField(Build::class.java, f, null)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "RELEASE", null)
        assertEquals("", OSBuildTool.getModel() + OSBuildTool.getBrand() + OSBuildTool.getManufacturer() +
            OSBuildTool.getDisplay() + OSBuildTool.getId() + OSBuildTool.getAnVerName() + OSBuildTool.getSerial(app))
    }
}
