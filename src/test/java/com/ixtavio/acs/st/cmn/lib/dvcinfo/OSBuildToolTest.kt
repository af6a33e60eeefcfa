/*
 * Checks that OSBuildTool returns the Build values as they are set and turns each null field into
 * an empty string.
 */
package com.ixtavio.acs.st.cmn.lib.dvcinfo

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OSBuildToolTest {
    @Test
    fun buildInfoWithNullAsEmpty() {
        // Values set through ShadowBuild must come back unchanged from the getters.
        ShadowBuild.setManufacturer("F1")
        ShadowBuild.setVersionRelease("15")
        // getAnVerCode is compared with Build.VERSION.SDK_INT rather than a fixed number.
        assertEquals("F1 15 ${Build.VERSION.SDK_INT}", "${OSBuildTool.getManufacturer()} ${OSBuildTool.getAnVerName()} ${OSBuildTool.getAnVerCode()}")
        // The fields are nulled by reflection. Every getter, getSerial included, must then return
        // an empty string.
        for (f in listOf("MODEL", "BRAND", "MANUFACTURER", "DISPLAY", "ID")) ReflectionHelpers.setStaticField(Build::class.java, f, null)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "RELEASE", null)
        assertEquals("", OSBuildTool.getModel() + OSBuildTool.getBrand() + OSBuildTool.getManufacturer() + OSBuildTool.getDisplay() +
            OSBuildTool.getId() + OSBuildTool.getAnVerName() + OSBuildTool.getSerial(RuntimeEnvironment.getApplication()))
    }
}
