/*
 * Holds the immutable parameters of one ad load, made only through Builder. build always gives the
 * params a reqId and a chainId. A missing reqId gets a random UUID, and a missing chainId copies
 * the reqId. newBuilderWithReqId copies every field back into a builder, so a follow-up load can
 * change settings but keep the same ids.
 */
package com.ixtavio.overseas.ad.entry.nv.api.params;

import com.ixtavio.overseas.ad.api.AdCallbackThreadType;
import com.ixtavio.overseas.ad.api.AdRequestType;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * What the app asks of one load. Built with {@link Builder}; a missing reqId gets a new one.
 */
public class ReqNativeAdParams {
    private final String posId;
    private final String reqId;
    private final String mediaReqId;
    private final String chainId;
    private final int adCnt;
    private final int minAdCnt;
    private final long timeout;
    private final AdRequestType adRequestType;
    private final AdCallbackThreadType adCallbackThreadOn;
    private final Map<String, String> mediaTransparency;

    private ReqNativeAdParams(Builder builder) {
        posId = builder.posId;
        // Each build without a reqId draws a fresh UUID, so two builds from one builder get
        // different reqIds.
        reqId = builder.reqId != null ? builder.reqId : UUID.randomUUID().toString();
        mediaReqId = builder.mediaReqId;
        // By default the chainId equals the reqId, for example both are the same new UUID.
        chainId = builder.chainId != null ? builder.chainId : reqId;
        adCnt = builder.adCnt;
        minAdCnt = builder.minAdCnt;
        timeout = builder.timeout;
        adRequestType = builder.adRequestType;
        adCallbackThreadOn = builder.adCallbackThreadOn;
        // The map is held by reference, so later changes by the caller show up in
        // getMediaTransparencyString.
        mediaTransparency = builder.mediaTransparency;
    }

    public String getPosId() {
        return posId;
    }

    public String getReqId() {
        return reqId;
    }

    public String getMediaReqId() {
        return mediaReqId;
    }

    public String getChainId() {
        return chainId;
    }

    public int getAdCnt() {
        return adCnt;
    }

    public int getMinAdCnt() {
        return minAdCnt;
    }

    /** The app's timeout in ms; 0 leaves it to the strategy. */
    public long getTimeout() {
        return timeout;
    }

    public AdRequestType getAdRequestType() {
        return adRequestType;
    }

    public AdCallbackThreadType getAdCallbackThreadOn() {
        return adCallbackThreadOn;
    }

    /** The media's transparency info as JSON, or "" when there is none. */
    public String getMediaTransparencyString() {
        // A null or empty map gives "". Otherwise the result is the JSON text, for example a map
        // of k to v gives {"k":"v"}.
        return mediaTransparency == null || mediaTransparency.isEmpty() ? "" : new JSONObject(mediaTransparency).toString();
    }

    /** A builder holding all of these params, the reqId included. */
    public Builder newBuilderWithReqId() {
        // Builder has no setters for reqId or chainId, so this is the only way to carry them into
        // new params.
        Builder builder = new Builder();
        builder.posId = posId;
        builder.reqId = reqId;
        builder.mediaReqId = mediaReqId;
        builder.chainId = chainId;
        builder.adCnt = adCnt;
        builder.minAdCnt = minAdCnt;
        builder.timeout = timeout;
        builder.adRequestType = adRequestType;
        builder.adCallbackThreadOn = adCallbackThreadOn;
        builder.mediaTransparency = mediaTransparency;
        return builder;
    }

    @Override
    public String toString() {
        // mediaTransparency is left out of the printed form.
        return "ReqNativeAdParams{posId='" + posId + "', reqId='" + reqId + "', mediaReqId='" + mediaReqId
                + "', chainId='" + chainId + "', adCnt=" + adCnt + ", minAdCnt=" + minAdCnt + ", timeout=" + timeout
                + ", adRequestType=" + adRequestType + ", adCallbackThreadOn=" + adCallbackThreadOn + '}';
    }

    /**
     * Unset fields keep their defaults: one ad at most and at least, timeout 0, REQUEST_NORMAL,
     * and callbacks on THREAD_MAIN.
     */
    public static class Builder {
        private String posId;
        private String reqId;
        private String mediaReqId;
        private String chainId;
        private int adCnt = 1;
        private int minAdCnt = 1;
        private long timeout;
        private AdRequestType adRequestType = AdRequestType.REQUEST_NORMAL;
        private AdCallbackThreadType adCallbackThreadOn = AdCallbackThreadType.THREAD_MAIN;
        private Map<String, String> mediaTransparency;

        public Builder setPosId(String posId) {
            this.posId = posId;
            return this;
        }

        public Builder setMediaReqId(String mediaReqId) {
            this.mediaReqId = mediaReqId;
            return this;
        }

        /**
         * The minimum comes first, then the maximum. For example, setRangeOfAdCount(1, 3) asks for
         * up to 3 ads and accepts 1.
         */
        public Builder setRangeOfAdCount(int minAdCnt, int adCnt) {
            this.minAdCnt = minAdCnt;
            this.adCnt = adCnt;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setAdRequestType(AdRequestType adRequestType) {
            this.adRequestType = adRequestType;
            return this;
        }

        public Builder setAdCallbackThreadOn(AdCallbackThreadType adCallbackThreadOn) {
            this.adCallbackThreadOn = adCallbackThreadOn;
            return this;
        }

        public Builder setMediaTransparency(Map<String, String> mediaTransparency) {
            this.mediaTransparency = mediaTransparency;
            return this;
        }

        /**
         * Each call makes new params, so one builder can build several times.
         */
        public ReqNativeAdParams build() {
            return new ReqNativeAdParams(this);
        }
    }
}
