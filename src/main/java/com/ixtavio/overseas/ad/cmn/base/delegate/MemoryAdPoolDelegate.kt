/*
 * Keeps loaded ads in memory per posId, shared by all callers and guarded by the object's lock.
 * rankAndUpdatePool merges new ads into the posId's list and sorts it by ecpm. getCacheAdFromPool
 * removes the top ads and returns them. Both paths purge ads whose adData reports itself invalid.
 */
package com.ixtavio.overseas.ad.cmn.base.delegate

import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.exception.PoolException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData

/**
 * The memory ad pool: per posId, the loaded ads ranked by ecpm (highest first); loads take from
 * the top and put back what they could not hand out.
 */
object MemoryAdPoolDelegate {
    /**
     * Keyed by adPosId, with a null id stored under the empty key. It is touched only inside the
     * synchronized methods.
     */
    private val pool = HashMap<String, MutableList<IMultipleAd>>()

    /**
     * Builds a summary such as 5:a1:2.5|5:b2:1.0 from channel, ad id and ecpm. It is returned with
     * the ads and put into the pool exception.
     */
    private fun rankInfo(ads: List<IMultipleAd>) = ads.joinToString("|") { "${it.channel}:${it.adData?.id}:${it.ecpm}" }

    /** Adds the ads to the posId's pool, drops invalid ones and ranks the rest by ecpm. */
    @JvmStatic
    @Synchronized
    fun rankAndUpdatePool(posIdInfoData: PosIdInfoData, ads: List<IMultipleAd>) {
        val list = pool.getOrPut(posIdInfoData.adPosId.orEmpty()) { mutableListOf() }
        list.addAll(ads)
        // Only an explicit false removes an ad; an ad with null adData stays.
        list.removeAll { it.adData?.isAdValid == false }
        // The sort is stable, so ads with equal ecpm keep their insertion order.
        list.sortByDescending { it.ecpm }
    }

    /**
     * Takes the best valid ads, at most adCnt; GET_CACHE_POOL_EMPTY (with the ranking) when fewer
     * than minAdCnt are there. The second value describes the ranking the ads were taken from.
     */
    @JvmStatic
    @Synchronized
    fun getCacheAdFromPool(posIdInfoData: PosIdInfoData, adCnt: Int, minAdCnt: Int): Pair<List<IMultipleAd>, String> {
        // A posId that was never ranked gets a temporary list that is not stored in the pool, so
        // the call fails whenever minAdCnt is above 0.
        val list = pool[posIdInfoData.adPosId.orEmpty()] ?: mutableListOf()
        list.removeAll { it.adData?.isAdValid == false }
        val rankInfo = rankInfo(list)
        // The summary is taken before the size check, so the exception carries the ranking that
        // was too short.
        if (list.size < minAdCnt) throw PoolException(
            ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EMPTY,
            "posId:${posIdInfoData.adPosId},size:${list.size},min:$minAdCnt",
            rankInfo
        )
        // For example, with 5 ads, adCnt 3 and minAdCnt 2, the top three are returned and two
        // remain. With only 1 ad the call throws instead.
        val ads = list.take(adCnt)
        list.removeAll(ads)
        return Pair(ads, rankInfo)
    }
}
