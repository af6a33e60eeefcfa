/*
 * Accessors an ad object exposes: ids for the request chain, placement and creative codes, eCPM,
 * picture and button text, app and compliance details, a validity check, a short description
 * string, and destroy.
 */
package com.ixtavio.overseas.ad.api;

import com.ixtavio.overseas.ad.strategy.api.response.AppInfo;
import com.ixtavio.overseas.ad.strategy.api.response.ComplianceInfo;

/**
 * One ad's material as the ad server sent it.
 */
public interface IAdData extends IAdEntity {
    String getId();

    String getReqId();

    String getMediaReqId();

    String getChainId();

    int getPosType();

    int getPosStyle();

    int getCreative();

    int getUiType();

    boolean isBrandAd();

    boolean isAdValid();

    long getEcpm();

    String getPicUrl();

    String getBtnText();

    AppInfo getAppInfo();

    ComplianceInfo getComplianceInfo();

    String simpleInfoToString();

    void destroy();
}
