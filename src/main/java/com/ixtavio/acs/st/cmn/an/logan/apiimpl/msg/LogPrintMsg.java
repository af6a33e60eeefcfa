/*
 * One log entry. threadName records the thread that built it, not the one printing it.
 */
package com.ixtavio.acs.st.cmn.an.logan.apiimpl.msg;

/**
 * 一条待打印的日志
 */
public class LogPrintMsg {
    /** 1 verbose, 2 debug, 3 info, 4 warn, 5 error. */
    public int logLevel;
    public String tag;
    public String msg;
    public String threadName = Thread.currentThread().getName();
}
