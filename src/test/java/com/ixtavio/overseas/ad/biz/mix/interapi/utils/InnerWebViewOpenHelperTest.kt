/*
 * Tests InnerWebViewOpenHelper.openInnerWebView. For an ordinary app it starts
 * WebContainerActivity with the URL in EXTRA_URL and passes true to its callback. Once the
 * application info carries FLAG_SYSTEM, it starts nothing and passes false. The flag is set on the
 * shared Robolectric application, so the order of the two calls matters.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.utils

import android.app.Application
import android.content.pm.ApplicationInfo
import org.robolectric.RuntimeEnvironment
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.ad.overseas.base.webview.WebContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InnerWebViewOpenHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun openInnerWebViewStartsWebContainerUnlessSystemApp() {
        ContextHelper.setAppContext(app)
        val results = mutableListOf<Boolean>()
        InnerWebViewOpenHelper.openInnerWebView(app, "https://example.com/page") { results += it }
        // nextStartedActivity removes the recorded intent, so the assertNull below only sees
        // activities started by the second call.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebContainerActivity::class.java.name, intent.component?.className)
        assertEquals("https://example.com/page", intent.getStringExtra(WebContainerActivity.EXTRA_URL))

        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
        InnerWebViewOpenHelper.openInnerWebView(app, "https://example.com/page") { results += it }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(true, false), results)
    }
}
