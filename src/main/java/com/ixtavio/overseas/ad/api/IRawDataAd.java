/*
 * Types a raw-data ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IRawDataAd extends IMultipleAd {
}
