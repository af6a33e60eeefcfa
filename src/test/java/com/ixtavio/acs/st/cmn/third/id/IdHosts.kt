/*
 * Helpers that let identifier tests run under Robolectric: an open-id provider whose ids all come
 * from one mutable duid, a reset of IdentifierManager's static provider state, an advertising-id
 * service that answers from shared preferences, and a way to run a block on a worker thread and
 * wait for it. Tests call resetOpenIdProvider before handing in a provider, installAdIdService
 * before any GAID read, and wrap calls that are refused on the main thread in onBackground.
 */
package com.ixtavio.acs.st.cmn.third.id

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.identifier.service.AdvertisingIdService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app's provider. */
class TestOpenIdProvider(var duid: String, var ouidStatus: Boolean = true) : IOpenIdProvider() {
    override fun init(context: Context?) {}
    override fun isSupported() = true
    /**
     * Every id except the empty AUID and APID is built from duid, so after changing duid a test
     * can tell a cached answer from a fresh one; duid "d1" gives "guid-d1" and "ouid-d1".
     */
    override fun getGUID(context: Context?) = "guid-$duid"
    override fun getOUID(context: Context?) = "ouid-$duid"
    override fun getDUID(context: Context?) = duid
    override fun getAUID(context: Context?) = ""
    override fun getAPID(context: Context?) = ""
    override fun getOUIDStatus(context: Context?) = ouidStatus
    override fun clear(context: Context?) {}
}

object IdHosts {
    /** As in a new process; then [provider] is handed in. */
    fun resetOpenIdProvider(provider: IOpenIdProvider?) {
        // Clearing both statics puts IdentifierManager back to never initialised; otherwise
        // whatever provider or empty fallback an earlier test left would still stand, and
        // setOpenIdProvider below would be refused.
        ReflectionHelpers.setStaticField(IdentifierManager::class.java, "sOpenIdProvider", null)
        ReflectionHelpers.setStaticField(IdentifierManager::class.java, "hasInit", false)
        IdTool.setOpenIdProvider(provider)
    }

    /** Binds to the advertising-id service reach the stand-in. */
    fun installAdIdService(app: Application, id: String, limited: Boolean = false) {
        setAdId(app, id, limited)
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        // The binder is a real AdvertisingIdService instance set up by Robolectric, so its answers
        // come from the preferences that setAdId writes.
        val binder = Robolectric.setupService(AdvertisingIdService::class.java).onBind(intent)
        val name = ComponentName("com.google.android.gms", AdvertisingIdService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder)
        // Delivers onServiceConnected inside bindService itself rather than after the main looper
        // is idled.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    fun setAdId(app: Application, id: String, limited: Boolean = false) {
        // commit is synchronous, so the next service call sees the new id; tests change ids this
        // way without binding again.
        app.getSharedPreferences(AdvertisingIdService.PREFS, 0).edit().putString(AdvertisingIdService.KEY_ID, id)
            .putBoolean(AdvertisingIdService.KEY_LIMIT_AD_TRACKING, limited).commit()
    }

    /** Runs [block] off the main thread and waits. */
    fun <T> onBackground(block: () -> T): T {
        val pool = Executors.newSingleThreadExecutor()
        try {
            return pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            // Rethrows the block's own failure, such as an AssertionError, so the test reports
            // that instead of an ExecutionException.
            throw e.cause!!
        } finally {
            pool.shutdown()
        }
    }
}
