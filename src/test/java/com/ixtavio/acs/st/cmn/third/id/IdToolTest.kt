/*
 * Checks IdTool's two id paths. Open ids come from the provider set through IdentifierManager and
 * are cached until updateOpenId, and empty values stick once no provider was there. The GAID comes
 * from the bound advertising-id service, is read only off the main thread, and is cached until
 * updateGAID.
 */
package com.ixtavio.acs.st.cmn.third.id

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdToolTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun openIdsFromTheAppsProviderElseEmpty() {
        IdHosts.resetOpenIdProvider(null)
        IdTool.updateOpenId(app)
        assertEquals("", IdTool.getOUID(app) + IdTool.getDUID(app) + IdTool.getGUID(app))
        assertFalse(IdTool.isSupportedOpenId(app))
        // The result is ignored: this call only runs the update, so the assertion below reads its
        // outcome.
        IdTool.getOUIDStatus(app)
        assertFalse(IdTool.getOUIDStatus(app))
        // the fallback now stands: a later provider is refused
        val provider = TestOpenIdProvider("d1")
        IdTool.setOpenIdProvider(provider)
        assertFalse(IdTool.isSupportedOpenId(app))

        // Only clearing the statics lets the provider in.
        IdHosts.resetOpenIdProvider(provider)
        assertTrue(IdTool.isSupportedOpenId(app))
        assertEquals("ouid-d1 d1 guid-d1", "${IdTool.getOUID(app)} ${IdTool.getDUID(app)} ${IdTool.getGUID(app)}")
        provider.duid = "d2"
        // Still d1: getDUID answers from the last update, not from the provider's current duid.
        assertEquals("d1", IdTool.getDUID(app))
        IdTool.updateOpenId(app)
        assertEquals("d2", IdTool.getDUID(app))
        // the status from before each call's update
        assertFalse(IdTool.getOUIDStatus(app))
        assertTrue(IdTool.getOUIDStatus(app))
        // A null context gives empty and false, with no exception.
        assertEquals("", IdTool.getOUID(null))
        assertFalse(IdTool.getOUIDStatus(null))
    }

    @Test
    fun gaidFromTheAdvertisingIdService() {
        IdHosts.installAdIdService(app, "g1", limited = true)
        // refused on the main thread
        assertEquals("", IdTool.getGAIDSync(app))
        // Off the main thread the service is reached; g1 was installed as limited, which
        // getGAIDStatus reports as true.
        IdHosts.onBackground {
            IdTool.updateGAID(app)
            assertEquals("g1", IdTool.getGAID(app))
            assertTrue(IdTool.getGAIDStatus(app))
            IdHosts.setAdId(app, "g2")
            // getGAID keeps g1 until updateGAID, while getGAIDSync asks the service again and sees
            // g2.
            assertEquals("g1", IdTool.getGAID(app))
            assertEquals("g2", IdTool.getGAIDSync(app))
            IdTool.updateGAID(app)
            assertEquals("g2", IdTool.getGAID(app))
            // g2 was stored with limited left at false.
            assertFalse(IdTool.getGAIDStatus(app))
        }
    }
}
