/*
 * Describes a displayable ad by its request ids, URL, package, app info, UI type, creative, eCPM
 * and channel, and links back to the raw data it came from.
 */
package com.ixtavio.overseas.ad.api;

import com.ixtavio.overseas.ad.strategy.api.response.AppInfo;

/**
 * An ad ready for display (a template ad), with the ids and facts of the ad behind it.
 */
public interface IMixAd {
    String getAdId();

    String getReqId();

    String getAdReqId();

    String getCustomReqId();

    String getMediaReqId();

    String getPosId();

    String getTraceId();

    /**
     * Answers an empty string when there is no raw ad data.
     */
    default String getChainId() {
        return getRawAdData() == null ? "" : getRawAdData().getChainId();
    }

    String getAdUrl();

    String getPkg();

    AppInfo getAppInfo();

    int getUiType();

    int getCreative();

    long getEcpm();

    int getChannel();

    boolean isAdValid();

    IAdData getRawAdData();
}
