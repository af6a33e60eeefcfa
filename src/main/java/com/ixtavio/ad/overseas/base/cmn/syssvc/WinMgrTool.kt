/*
 * Converts dp to pixels, rounding to nearest: 10 dp at density 2.75 is 27.5, and adding 0.5 gives
 * 28.
 */
package com.ixtavio.ad.overseas.base.cmn.syssvc

import android.content.Context

object WinMgrTool {
    @JvmStatic
    fun dip2px(context: Context, dip: Int): Int =
        (dip * context.resources.displayMetrics.density + 0.5f).toInt()
}
