/*
 * Types an app-open ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IAppOpenAd extends IMultipleAd {
}
