package com.ixtavio.ad.overseas.base.cmn.logan.api;

/**
 * 日志上传参数
 */
public class UploadParams {
}
