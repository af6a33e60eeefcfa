/*
 * Receives the reason whenever a log upload is found not to be needed.
 */
package com.ixtavio.ad.overseas.base.cmn.logan.api;

/**
 * 日志上传结果回调
 */
public interface IUploaderListener {

    void onDontNeedUpload(String reason);
}
