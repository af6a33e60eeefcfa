/*
 * Contract a log backend implements: init from LogInitParams, take LogPrintMsg entries, flush with
 * or without waiting, attempt uploads and report skips to IUploaderListener, follow network
 * availability, adjust file and console levels, and exit.
 */
package com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.inter;

import com.ixtavio.ad.overseas.base.cmn.logan.api.IUploaderListener;
import com.ixtavio.ad.overseas.base.cmn.logan.api.LogInitParams;
import com.ixtavio.ad.overseas.base.cmn.logan.api.UploadParams;
import com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.msg.LogPrintMsg;

/**
 * 日志实现接口
 */
public interface IInterLog {

    void init(LogInitParams logInitParams);

    void exit();

    void setNetWorkAvailable(boolean available);

    void flush(boolean sync);

    void log(LogPrintMsg logPrintMsg);

    void tryUpload(UploadParams uploadParams, IUploaderListener uploaderListener);

    void setFileLogLevel(int logLevel);

    void setConsoleLogLevel(int consoleLogLevel);
}
