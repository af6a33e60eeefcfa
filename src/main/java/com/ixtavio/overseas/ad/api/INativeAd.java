/*
 * Types a native ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface INativeAd extends IMultipleAd {
}
