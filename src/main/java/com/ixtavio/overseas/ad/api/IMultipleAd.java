/*
 * Exposes a loaded ad's data, channel, position type and style, eCPM and how it was obtained; the
 * setters stamp it with the request that takes it.
 */
package com.ixtavio.overseas.ad.api;

/**
 * An ad as a channel loaded it, kept in the memory pool until a loader hands it out.
 */
public interface IMultipleAd {
    IAdData getAdData();

    int getChannel();

    int getPosType();

    int getPosStyle();

    long getEcpm();

    /** AdObtainType's value: from the network or from the disk cache. */
    int getObtainType();

    void setReqId(String reqId);

    void setMediaReqId(String mediaReqId);

    void setAdRequestType(AdRequestType adRequestType);

    void setMediaTransparency(String mediaTransparency);
}
