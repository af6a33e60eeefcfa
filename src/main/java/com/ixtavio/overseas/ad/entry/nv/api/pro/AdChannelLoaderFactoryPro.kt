/*
 * Maps a strategy's channel code to its loader. Code 5 (Channel.ADSERVER) gets a new
 * MixChannelLoaderPro on every call. Any other code throws a ChannelException with
 * UN_SUPPORT_CHANNEL and the code in its message, so callers get an exception rather than null.
 */
package com.ixtavio.overseas.ad.entry.nv.api.pro

import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro
import com.ixtavio.overseas.ad.api.pro.exception.ChannelException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.biz.mix.api.pro.MixChannelLoaderPro
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel

/**
 * Makes the loader of a strategy's channel; only the ad server (channel 5) is served.
 */
object AdChannelLoaderFactoryPro {
    @JvmStatic
    fun getChannelLoader(channel: Int): BaseChannelLoaderPro<*, *, *> = when (channel) {
        Channel.ADSERVER.value -> MixChannelLoaderPro()
        else -> throw ChannelException(ResponseErr.Show.Common.L2.UN_SUPPORT_CHANNEL, "channel:$channel")
    }
}
