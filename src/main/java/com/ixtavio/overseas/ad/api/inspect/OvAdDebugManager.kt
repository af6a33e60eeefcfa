/*
 * Collects the load chain's stage records for a debug inspector. While the flag is on, each
 * IAdRecordManager call becomes one Record appended to a list keyed by posId and reqId. While it
 * is off, calls are dropped and nothing is kept. Each list is created on first use and is
 * copy-on-write, so loader threads can add to it while the inspector reads.
 */
package com.ixtavio.overseas.ad.api.inspect

import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.strategy.api.response.ChannelPosInfoData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The debug inspector's side of the SDK: while debugging is on, every load leaves its records here.
 */
object OvAdDebugManager {
    /**
     * Volatile, so a switch made on one thread is seen by loads on other threads.
     */
    @Volatile
    private var debugOn = false

    @JvmStatic
    fun setDebugOn(on: Boolean) {
        debugOn = on
    }

    /**
     * Always returns the same AdRecordManager, even while debugging is off; the off state is
     * handled inside add.
     */
    @JvmStatic
    fun getAdRecordManager(): IAdRecordManager? = AdRecordManager

    /** One record of a load: what happened (stage), for which channel, and its data. */
    data class Record(
        val stage: String,
        val posId: String,
        val reqId: String,
        val channel: Int? = null,
        val code: Int = 0,
        val data: String = "",
        val timeout: Long = -1,
        val nodes: List<Pair<String, Long>>? = null,
    )

    /** Records per request, keyed by posId and reqId, kept only while debugging is on. */
    object AdRecordManager : IAdRecordManager {
        private val records = ConcurrentHashMap<String, MutableList<Record>>()

        /**
         * An unknown key gives an empty list. The key must match add's format: posId "p1" with
         * reqId "r1" gives "p1|r1".
         */
        fun getRecords(posId: String, reqId: String): List<Record> = records["$posId|$reqId"].orEmpty()

        /**
         * Drops every request's records; the debug flag is left as it is.
         */
        fun clear() = records.clear()

        private fun add(record: Record) {
            // ConcurrentMap.getOrPut keeps one list per key even when two threads add the first
            // record at once.
            if (debugOn) records.getOrPut("${record.posId}|${record.reqId}") { CopyOnWriteArrayList() }.add(record)
        }

        /**
         * A null posId or reqId becomes empty, so all such loads share one key.
         */
        override fun startAdLoad(params: ReqNativeAdParams) =
            add(Record("start", params.posId.orEmpty(), params.reqId.orEmpty(), data = params.toString()))

        override fun recordChannelAdLoadStart(
            startTime: Long, channelInfo: ChannelPosInfoData, posId: String, placementId: String, reqId: String, requestData: String,
        ) = add(Record("channelStart", posId, reqId, channelInfo.channel, data = requestData))

        override fun recordChannelAdLoadSuccess(
            channelInfo: ChannelPosInfoData, posId: String, placementId: String, reqId: String, responseData: String,
            endTime: Long, recordList: MutableList<Pair<String, Long>>?,
        ) = add(Record("channelSuccess", posId, reqId, channelInfo.channel, data = responseData, nodes = recordList?.toList()))

        override fun recordChannelAdLoadFail(
            channelInfo: ChannelPosInfoData, posId: String, placementId: String, reqId: String, errCode: Int, errMsg: String,
            rawCode: Int, rawMsg: String, endTime: Long, recordList: MutableList<Pair<String, Long>>?,
        ) = add(Record("channelFail", posId, reqId, channelInfo.channel, errCode, "$errMsg|$rawCode|$rawMsg", nodes = recordList?.toList()))

        /**
         * Stage times are appended to the response text through the map's toString.
         */
        override fun recordMainChainAdLoadSuccess(posId: String, reqId: String, responseData: String, timeStat: Map<String, Long>, timeout: Long) =
            add(Record("mainSuccess", posId, reqId, data = "$responseData $timeStat", timeout = timeout))

        override fun recordMainChainAdLoadFailure(
            posId: String, reqId: String, errCode: Int, errMsg: String, timeStat: Map<String, Long>, timeout: Long,
        ) = add(Record("mainFailure", posId, reqId, code = errCode, data = "$errMsg $timeStat", timeout = timeout))
    }
}
