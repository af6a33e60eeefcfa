/*
 * Receives a load for a position that can serve several kinds of ad. Each kind arrives through its
 * own method, and template kinds also carry the placement's type and style. Any failure goes to
 * onError.
 */
package com.ixtavio.overseas.ad.api;

import com.ixtavio.overseas.ad.api.template.ITemplateAd;
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement;

/**
 * Hears a hybrid load: one method per kind of ad the position serves.
 */
public interface IHybridAdListener extends IBaseAdListener {
    void onAppOpenAdLoaded(IAppOpenAd ad);

    void onInterstitialAdLoaded(IInterstitialAd ad);

    void onRewardedAdLoaded(IRewardedAd ad);

    /** A rankings ad as a standard ad (see MixStandardAdHelper). */
    void onStandardAdLoaded(IAdData ad);

    /** A native, banner or floater ad as a template ad, with the placement it came from. */
    void onTemplateAdLoaded(ChannelPlacement.PosType posType, ChannelPlacement.PosStyle posStyle, ITemplateAd ad);
}
