/*
 * Holds the outcome of a failed or finished ad request. The code and message are fixed at
 * construction. The request context (posId, reqId, mediaReqId, request type and strategy) is
 * filled in later through setters, and any field left unset stays null. The object is a plain
 * mutable holder with no synchronization.
 */
package com.ixtavio.overseas.ad.cmn.base;

import com.ixtavio.overseas.ad.api.AdRequestType;
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData;

/**
 * What a failed (or, from getAdFromMemorySync, a finished) request answers: its code and message,
 * and the request and strategy it belongs to.
 */
public class ErrorResult {
    /**
     * code and msg are final and can only be given through the constructor.
     */
    private final int code;
    private final String msg;
    private String posId;
    private String reqId;
    /**
     * mediaReqId and adRequestType have setters but no getters, so only toString reads them.
     */
    private String mediaReqId;
    private AdRequestType adRequestType;
    /**
     * The strategy is left out of toString, so logs of this object never show it.
     */
    private PosIdInfoData strategyInfo;

    public ErrorResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setMediaReqId(String mediaReqId) {
        this.mediaReqId = mediaReqId;
    }

    public void setAdRequestType(AdRequestType adRequestType) {
        this.adRequestType = adRequestType;
    }

    public PosIdInfoData getStrategyInfo() {
        return strategyInfo;
    }

    public void setStrategyInfo(PosIdInfoData strategyInfo) {
        this.strategyInfo = strategyInfo;
    }

    @Override
    public String toString() {
        // Java string concatenation prints a null field as the word null inside the quotes, for
        // example posId='null'.
        return "ErrorResult{code=" + code + ", msg='" + msg + "', posId='" + posId + "', reqId='" + reqId
                + "', mediaReqId='" + mediaReqId + "', adRequestType=" + adRequestType + '}';
    }
}
