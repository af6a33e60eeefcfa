/*
 * Types a banner ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IBannerAd extends IMultipleAd {
}
