/*
 * Gives the country of the context's first locale, or of the default locale when there is no
 * context.
 */
package com.ixtavio.ad.overseas.base.cmn.ext

import android.content.Context
import java.util.Locale

object RegionTool {
    /**
     * The device's region as an upper-case country code, from the context's locale.
     */
    @JvmStatic
    fun getRegion(context: Context?): String {
        val locale = context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()
        // A locale with no country gives an empty string, and us becomes US.
        return locale.country.uppercase(Locale.ROOT)
    }
}
