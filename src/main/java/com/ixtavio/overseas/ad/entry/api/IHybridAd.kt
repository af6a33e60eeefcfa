/*
 * Wraps the different ad kinds a hybrid load can produce in one marker type, so a single result
 * path can carry any of them. Each wrapper's class tells the receiver which listener method to
 * call with realAd.
 */
package com.ixtavio.overseas.ad.entry.api

import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IRewardedAd
import com.ixtavio.overseas.ad.api.template.ITemplateAd
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement

/**
 * The ad of a hybrid load; its class picks the listener method that gets realAd.
 */
interface IHybridAd

class HybridAppOpenAd(val realAd: IAppOpenAd) : IHybridAd

class HybridInterstitialAdAd(val realAd: IInterstitialAd) : IHybridAd

class HybridRankingsAd(val realAd: IAdData) : IHybridAd

class HybridRewardedAd(val realAd: IRewardedAd) : IHybridAd

/**
 * Template ads also carry the placement's position type and style, so the receiver can tell how
 * the ad is shown.
 */
class HybridTemplateAd(
    val posType: ChannelPlacement.PosType,
    val posStyle: ChannelPlacement.PosStyle,
    val realAd: ITemplateAd,
) : IHybridAd
