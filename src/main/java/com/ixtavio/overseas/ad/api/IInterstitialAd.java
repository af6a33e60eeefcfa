/*
 * Types an interstitial ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IInterstitialAd extends IMultipleAd {
}
