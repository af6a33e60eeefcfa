/*
 * Enforces per-posId exposure limits. recordAdExpTime appends the current time to a
 * comma-separated list kept under the posId in the ad_frequency preferences. canRequestAd reads
 * that list back and checks it against the strategy's daily cap and minimum interval. Only
 * exposures from the last 24 hours count.
 */
package com.ixtavio.overseas.ad.cmn.base.delegate

import android.content.Context
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import java.util.concurrent.TimeUnit

/**
 * Frequency control: exposure times per posId, kept in preferences, against the strategy's daily
 * cap and minimum interval.
 */
object AdFrequencyDelegate {
    private const val SP_NAME = "ad_frequency"
    private val DAY = TimeUnit.DAYS.toMillis(1)

    /**
     * Pieces that are not numbers are skipped, so a missing or damaged entry yields a shorter or
     * empty list.
     */
    private fun expTimes(context: Context, posId: String): List<Long> =
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(posId, "")!!
            .split(',').mapNotNull { it.toLongOrNull() }

    @JvmStatic
    @Synchronized
    fun recordAdExpTime(context: Context?, posId: String?) {
        if (context == null || posId.isNullOrEmpty()) return
        val now = System.currentTimeMillis()
        // Rolling window: times 24 hours old or older are removed before now is appended, which
        // keeps the stored list small.
        val times = expTimes(context, posId).filter { now - it < DAY } + now
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(posId, times.joinToString(",")).apply()
    }

    /** False when the day's exposures reached the cap or the last one is within the interval. */
    @JvmStatic
    fun canRequestAd(context: Context?, posIdInfoData: PosIdInfoData): Boolean {
        val posId = posIdInfoData.adPosId
        // With no context or posId nothing can be checked, so the request is allowed.
        if (context == null || posId.isNullOrEmpty()) return true
        val now = System.currentTimeMillis()
        val today = expTimes(context, posId).filter { now - it < DAY }
        // A cap of 0 or less means no cap. For example, a cap of 3 with 3 exposures in the last 24
        // hours blocks the request.
        if (posIdInfoData.maxExpCntPerDay > 0 && today.size >= posIdInfoData.maxExpCntPerDay) return false
        val last = today.maxOrNull() ?: return true
        // The interval is compared with millisecond differences. For example, an interval of 60000
        // with the last exposure 30000 ms ago gives false, and an interval of 0 or less always
        // allows.
        return posIdInfoData.minExpInterval <= 0 || now - last >= posIdInfoData.minExpInterval
    }
}
