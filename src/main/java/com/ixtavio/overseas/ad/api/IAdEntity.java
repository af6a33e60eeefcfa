/*
 * Declares what the click path reads from an ad: its position, placement, trace and channel, its
 * package, and its deeplink, download, target and one-link URLs, with codes that choose how the ad
 * opens.
 */
package com.ixtavio.overseas.ad.api;

/**
 * What a click needs of an ad: where it belongs and where it leads.
 */
public interface IAdEntity {
    String getPosId();

    String getPlacementId();

    /** The channel the ad came from, as text. */
    String getChannel();

    String getTraceId();

    String getTitle();

    String getPkg();

    /** "1"/"3" deeplink or web, "2" app, "10" one-link. */
    String getTypeCode();

    String getDplUrl();

    String getEdlUrl();

    String getTargetUrl();

    String getOnelinkUrl();

    /** 0 none, 1 app market, 2 Google Play. */
    int getStoreType();

    /** How a web URL opens (H5EngineType). */
    int getH5Engine();
}
