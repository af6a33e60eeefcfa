/*
 * Stores ad-server ads per posId as one JSON object in a file, with each posId mapping to an array
 * of ad entries. saveAds appends a load's ads tagged with this process's run id, and removeAd
 * drops an ad once it is handed out. initDiskCacheIntoPool moves entries of other runs into the
 * memory pool and retags them, so the same run never offers them twice. Each write keeps only
 * valid entries, and the synchronized methods serialize every read-modify-write of the file.
 */
package com.ixtavio.overseas.ad.biz.mix.api.pro

import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAd
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAdData
import com.ixtavio.overseas.ad.cmn.base.delegate.MemoryAdPoolDelegate
import com.ixtavio.overseas.ad.strategy.api.response.AdObtainType
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Disk cache of the ad server channel: the file mix_ad_disk_cache.json in the app's files dir holds,
 * per posId, the ads the channel loaded and no load has handed out yet. Each entry carries the run
 * that holds it in memory, so only ads of an earlier run go into the memory pool.
 */
object MixChannelDiskCacheHelper {
    private const val TAG = "MixChannelDiskCacheHelper"
    private const val FILE_NAME = "mix_ad_disk_cache.json"
    private const val RUN_KEY = "cacheRun"
    /**
     * The run id is new each time the process starts, so an entry with a different id was saved,
     * or last taken, by an earlier process.
     */
    private val run = UUID.randomUUID().toString()
    /**
     * The set is concurrent because initDiskCacheIntoPool is not synchronized; add returns false
     * for a posId it already holds.
     */
    private val initedPosIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * This is null while no app context exists. Reads then give an empty object and writes do
     * nothing.
     */
    private fun file(): File? = ContextHelper.getAppContext()?.let { File(it.filesDir, FILE_NAME) }

    private fun read(): JSONObject = try {
        // A missing file or a path that is not a file reads as empty. Malformed JSON is logged and
        // also reads as empty, so the next write replaces the whole file.
        file()?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    } catch (e: Exception) {
        AdLogUtils.w(TAG, "read.err", e)
        JSONObject()
    }

    private fun entries(all: JSONObject, posId: String): List<JSONObject> =
        all.optJSONArray(posId)?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } }.orEmpty()

    private fun write(all: JSONObject, posId: String, entries: List<JSONObject>) {
        // Only the written posId is filtered. For example, an entry whose expireTime has passed
        // drops out on the next save or remove for its posId, while other posIds keep what they
        // hold.
        all.put(posId, JSONArray(entries.filter { MixAdData(it).isAdValid }))
        file()?.writeText(all.toString())
    }

    /** Keeps the ads a load got for the posId; this run's memory pool holds them too. */
    @JvmStatic
    @Synchronized
    fun saveAds(posId: String, ads: List<MixAdData>) {
        val all = read()
        // Each ad's JSON is copied before tagging, so the run key never lands in the live ad's
        // JSON. Existing entries come first and the new ones follow.
        write(all, posId, entries(all, posId) + ads.map { JSONObject(it.json.toString()).put(RUN_KEY, run) })
    }

    /** Drops an ad that a load handed out. */
    @JvmStatic
    @Synchronized
    fun removeAd(adData: MixAdData) {
        val posId = adData.posId ?: return
        val all = read()
        val entries = entries(all, posId)
        // Entries are matched by their "id" field, so every entry with that id goes. The file is
        // rewritten only when at least one matches.
        if (entries.any { it.optString("id") == adData.id }) write(all, posId, entries.filter { it.optString("id") != adData.id })
    }

    /**
     * Puts the posId's cached ads of earlier runs into the memory pool (obtainType DISK); without
     * force only the first call per posId reads the file.
     */
    @JvmStatic
    @JvmOverloads
    fun initDiskCacheIntoPool(posIdInfoData: PosIdInfoData, force: Boolean = false) {
        val posId = posIdInfoData.adPosId ?: return
        // add runs before force is checked, so even a forced call marks the posId. For example,
        // the first call for "p1" reads the file; a second call without force returns here.
        if (!initedPosIds.add(posId) && !force) return
        val ads = takeEarlierRunAds(posId)
        AdLogUtils.d(TAG, "initDiskCacheIntoPool:$posId,force=$force,ads=$ads")
        if (ads.isNotEmpty()) MemoryAdPoolDelegate.rankAndUpdatePool(posIdInfoData, ads)
    }

    @Synchronized
    private fun takeEarlierRunAds(posId: String): List<IMultipleAd> {
        val all = read()
        val entries = entries(all, posId)
        // Entries of this run are skipped because this run's pool already holds them. The copies
        // lose the run key before becoming ads, and an unknown position type makes create return
        // null, which mapNotNull drops.
        val ads = entries.filter { it.optString(RUN_KEY) != run }.mapNotNull {
            MixAd.create(MixAdData(JSONObject(it.toString()).apply { remove(RUN_KEY) }), AdObtainType.AD_OBTAIN_TYPE_DISK)
        }.filter { it.adData.isAdValid }
        // All of the posId's entries are retagged with this run, so later calls in this process
        // take nothing. The entries stay in the file for the next process until removeAd drops
        // them.
        if (ads.isNotEmpty()) write(all, posId, entries.onEach { it.put(RUN_KEY, run) })
        return ads
    }
}
