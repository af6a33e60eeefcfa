package com.ixtavio.acs.st.cmn.an.logan.api;

/**
 * 日志上传参数
 */
public class UploadParams {
}
