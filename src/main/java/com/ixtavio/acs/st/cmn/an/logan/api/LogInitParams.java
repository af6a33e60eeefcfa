/*
 * Plain mutable settings handed to a log backend's init. Fields stay unset or at their defaults
 * until the caller fills them.
 */
package com.ixtavio.acs.st.cmn.an.logan.api;

import android.content.Context;

/**
 * 日志初始化参数
 */
public class LogInitParams {
    public Context context;
    /** Android log tag every line is printed under. */
    public String baseTag;
    /** Lowest level printed (1 verbose .. 5 error); -1 prints nothing. */
    public int consoleLogLevel = -1;
}
