/*
 * Checks IdUtil's layer over IdTool. With collection on and its in-memory ids empty, IdUtil's
 * getters take IdTool's values. Once the refresh flags are set, they serve the ids stored earlier
 * even when IdTool holds newer ones, and IdUtil's own updates refresh both layers. With data
 * collection off, the plain getters give "" and updates change nothing, while the IgnoreTs getters
 * still return the stored ids.
 */
package com.ixtavio.ad.overseas.base.utils

import com.ixtavio.acs.st.cmn.third.id.IdHosts
import com.ixtavio.acs.st.cmn.third.id.IdTool
import com.ixtavio.acs.st.cmn.third.id.TestOpenIdProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdUtilTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun idsKeptInMmkvAndTheCollectionSwitch() {
        // IdUtil is given the app context here, which lets getGAID(null) below still answer.
        ContextHelper.setAppContext(app)
        val provider = TestOpenIdProvider("duid-1")
        IdHosts.resetOpenIdProvider(provider)
        IdHosts.installAdIdService(app, "gaid-1")
        // GAID reads are refused on the main thread, so everything runs on a worker.
        IdHosts.onBackground {
            IdTool.updateGAID(app)
            IdTool.updateOpenId(app)
            IdUtil.setDataCollectionEnabled(true)
            // Clearing the in-memory ids makes the getters below fetch from IdTool.
            IdUtil.gaid = ""
            IdUtil.duid = ""
            assertEquals("gaid-1", IdUtil.getGAID(null))
            assertEquals("duid-1", IdUtil.getDUID(app))

            // a new process (its one refresh done) is served the stored ids
            IdUtil.updateGaid.set(true)
            IdUtil.updateDuid.set(true)
            IdHosts.setAdId(app, "gaid-2")
            provider.duid = "duid-2"
            IdTool.updateGAID(app)
            IdTool.updateOpenId(app)
            IdUtil.gaid = ""
            IdUtil.duid = ""
            // IdTool now holds gaid-2 and duid-2, yet the first ids stored come back.
            assertEquals("gaid-1", IdUtil.getGAIDSync(app))
            assertEquals("duid-1", IdUtil.getDUID(app))

            IdHosts.setAdId(app, "gaid-3")
            provider.duid = "duid-3"
            // IdUtil's own update refreshes IdTool and its own value together, so both read
            // gaid-3.
            IdUtil.updateGAID(app)
            assertEquals("gaid-3", IdTool.getGAID(app))
            assertEquals("gaid-3", IdUtil.getGAID(app))
            IdUtil.updateOpenId(app)
            assertEquals("duid-3", IdUtil.getDUID(app))

            // collection off: only the IgnoreTs forms answer
            IdUtil.setDataCollectionEnabled(false)
            // The IgnoreTs getter disregards the switch and returns the stored gaid-3.
            assertEquals("gaid-3", IdUtil.getGAIDIgnoreTsStringSetting(app))
            assertEquals("", IdUtil.getGAIDSync(app))
            assertEquals("", IdUtil.getGAID(app))
            assertEquals("", IdUtil.getDUID(app))
            assertEquals("duid-3", IdUtil.getDUIDIgnoreTsStringSetting(app))
            IdHosts.setAdId(app, "gaid-4")
            provider.duid = "duid-4"
            IdUtil.updateGAID(app)
            IdUtil.updateOpenId(app)
            // With collection off both updates were skipped: IdTool still has gaid-3 and the
            // stored duid stays duid-3.
            assertEquals("gaid-3", IdTool.getGAID(app))
            assertEquals("duid-3", IdUtil.getDUIDIgnoreTsStringSetting(app))
            // Turns collection back on, since nothing else in this class resets the switch.
            IdUtil.setDataCollectionEnabled(true)
        }
    }
}
