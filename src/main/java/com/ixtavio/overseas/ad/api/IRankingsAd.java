/*
 * Types a rankings ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IRankingsAd extends IMultipleAd {
}
