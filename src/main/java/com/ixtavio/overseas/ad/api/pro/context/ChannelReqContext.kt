/*
 * Carries one channel's load inputs. The record map is passed in rather than created here, so
 * whoever builds the context decides which loads write into it.
 */
package com.ixtavio.overseas.ad.api.pro.context

import com.ixtavio.overseas.ad.api.inspect.record.AdRecorder
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.strategy.api.response.ChannelPosInfoData
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import java.util.concurrent.ConcurrentHashMap

/**
 * One channel's part of a load: its placement, the params, the strategy and the load's stage
 * records (keyed by reqTag).
 */
class ChannelReqContext(
    val reqTag: String,
    val channelInfo: ChannelPosInfoData,
    val requestAdParams: ReqNativeAdParams,
    val posIdInfoData: PosIdInfoData,
    val record: MutableMap<String, List<BaseChannelLoaderPro.LoaderRecord>>,
) {
    /**
     * Free per-channel values. It is a concurrent map so loader threads can write at once, and it
     * rejects null keys and values.
     */
    val ext: MutableMap<String, Any> = ConcurrentHashMap()

    /**
     * Returns at once; block runs later on the TrackedTasks thread with AdRecorder as its
     * receiver.
     */
    fun launchTrackedTask(name: String, block: AdRecorder.() -> Unit) {
        TrackedTasks.launch(name) { AdRecorder.block() }
    }
}
