/*
 * Types a floater ad from the pool; it adds no members.
 */
package com.ixtavio.overseas.ad.api;

public interface IFloatAd extends IMultipleAd {
}
