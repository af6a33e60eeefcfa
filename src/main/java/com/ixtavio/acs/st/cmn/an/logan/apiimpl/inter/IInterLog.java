/*
 * Contract for a log backend: it is set up from LogInitParams, accepts LogPrintMsg entries,
 * flushes synchronously or not, tries uploads and reports skips through IUploaderListener, tracks
 * network availability, changes file and console levels, and exits.
 */
package com.ixtavio.acs.st.cmn.an.logan.apiimpl.inter;

import com.ixtavio.acs.st.cmn.an.logan.api.IUploaderListener;
import com.ixtavio.acs.st.cmn.an.logan.api.LogInitParams;
import com.ixtavio.acs.st.cmn.an.logan.api.UploadParams;
import com.ixtavio.acs.st.cmn.an.logan.apiimpl.msg.LogPrintMsg;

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
