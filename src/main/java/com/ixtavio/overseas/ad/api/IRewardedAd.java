/*
 * Types a rewarded ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IRewardedAd extends IMultipleAd {
}
