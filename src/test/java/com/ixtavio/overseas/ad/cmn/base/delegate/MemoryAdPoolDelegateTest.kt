/*
 * Exercises MemoryAdPoolDelegate's in-memory pool for one strategy. rankAndUpdatePool orders ads
 * by ecpm, highest first. getCacheAdFromPool(strategy, max, min) hands out up to max ads and
 * returns the rank info string, and it throws PoolException with GET_CACHE_POOL_EMPTY when fewer
 * than min are left. Handed-out ads leave the pool, but ads from a failed get stay in it.
 */
package com.ixtavio.overseas.ad.cmn.base.delegate

import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.exception.PoolException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAdData
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAppOpenAd
import com.ixtavio.overseas.ad.strategy.api.response.AdObtainType
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MemoryAdPoolDelegateTest {
    private fun ad(id: String, ecpm: Long, expireTime: Long = 0) =
        MixAppOpenAd(MixAdData(JSONObject().put("id", id).put("posType", 4).put("ecpm", ecpm).put("expireTime", expireTime)), AdObtainType.AD_OBTAIN_TYPE_NET)

    private fun ids(ads: List<IMultipleAd>) = ads.map { it.adData.id }

    @Test
    fun ranksByEcpmAndHandsOutBetweenMinAndMax() {
        val strategy = PosIdInfoData("pool_rules")
        // "old" has expireTime 1 and appears in neither the result nor the rank info, so the pool
        // drops it; the rest rank as b 300, c 200, a 100.
        MemoryAdPoolDelegate.rankAndUpdatePool(strategy, listOf(ad("a", 100), ad("b", 300), ad("old", 900, expireTime = 1), ad("c", 200)))
        val (best, rankInfo) = MemoryAdPoolDelegate.getCacheAdFromPool(strategy, 2, 1)
        assertEquals(listOf("b", "c"), ids(best))
        assertEquals("5:b:300|5:c:200|5:a:100", rankInfo)

        // Only a is left, so asking for at least 2 fails, and the exception's rank info lists just
        // a.
        val e = assertThrows(PoolException::class.java) { MemoryAdPoolDelegate.getCacheAdFromPool(strategy, 3, 2) }
        assertEquals(ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EMPTY.value to "5:a:100", e.code to e.rankInfo)

        // ads a load could not hand out go back and are ranked again
        MemoryAdPoolDelegate.rankAndUpdatePool(strategy, best)
        assertEquals(listOf("b", "c", "a"), ids(MemoryAdPoolDelegate.getCacheAdFromPool(strategy, 5, 3).first))
    }
}
