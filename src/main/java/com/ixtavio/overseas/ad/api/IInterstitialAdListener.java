/*
 * Receives a loaded interstitial ad; failures come through onError.
 */
package com.ixtavio.overseas.ad.api;

public interface IInterstitialAdListener extends IBaseAdListener {
    void onInterstitialAdLoaded(IInterstitialAd ad);
}
