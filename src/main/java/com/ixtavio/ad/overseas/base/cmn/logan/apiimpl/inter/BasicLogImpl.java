/*
 * Console-only logger: init picks a minimum console level, and log filters each message by the
 * debug flag and that level before sending it to logcat through logByLevel. init must run first,
 * since log reads the base tag from the stored init parameters. Either hidden debug switch forces
 * debug output on and lowers the threshold to 1. Upload always reports that it is not supported,
 * and the file, flush, network and exit calls do nothing.
 */
package com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.inter;

import android.util.Log;

import com.ixtavio.ad.overseas.base.cmn.logan.api.IUploaderListener;
import com.ixtavio.ad.overseas.base.cmn.logan.api.LogInitParams;
import com.ixtavio.ad.overseas.base.cmn.logan.api.UploadParams;
import com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.LogDebug;
import com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.msg.LogPrintMsg;
import com.ixtavio.ad.overseas.base.cmn.logan.utils.Util;

/**
 * 仅仅支持Console log的实现
 */
public class BasicLogImpl implements IInterLog {
    private LogInitParams mLogInitParams;
    /**
     * -1 means unset, and log drops every message until init or setConsoleLogLevel assigns a
     * level.
     */
    private int mConsoleLogLevel = -1;

    public BasicLogImpl() {

    }

    @Override
    public void init(LogInitParams initParams) {
        mLogInitParams = initParams;
        // If any step throws, the level keeps its previous value (-1 on a first call), so console
        // output stays off.
        try{
            Util.setHideDebug();
            Util.setHideDebugByPackageName(initParams.context);
            // Level 1 is the lowest level logByLevel prints, so forcing it lets every printable
            // message through.
            if(Util.isHideDebugOpen() || Util.isHideDebugByPackageNameOpen()){
                LogDebug.enableDebug();
                Util.forceSetApkInDebug();
                mConsoleLogLevel = 1;
            }else{
                mConsoleLogLevel = mLogInitParams.consoleLogLevel;
            }
        }catch (Throwable e){
            //不处理
        }
    }

    @Override
    public void log(LogPrintMsg msg) {
        if(msg == null || msg.msg == null || msg.tag == null){
            return;
        }
        int level = msg.logLevel;
        try {
            //只用对Debug模式下的开发者看见
            if(!LogDebug.isDebug()){
                return;
            }
            //用户必须初始化日志级别，否则不能打印任何控制台输出
            if(mConsoleLogLevel == -1){
                return;
            }
            // Messages below the threshold are dropped: with threshold 3, a level-2 message is
            // skipped and levels 3 to 5 print.
            if(level < mConsoleLogLevel){
                return;
            }
            String detailMsg = Util.getDetailMsg(msg);
            // Text longer than 3072 chars is printed in pieces: 7000 chars gives [0,3072),
            // [3072,6144) and [6144,7000), each with the same level and base tag.
            int len = 3072;
            if (detailMsg.length() <= len) {
                logByLevel(level, mLogInitParams.baseTag, detailMsg);
            } else {
                int index = 0;
                int maxLength = detailMsg.length();
                while (maxLength > index) {
                    String sub;
                    //按固定长度分段输出
                    sub = detailMsg.substring(index, detailMsg.length() >= index + len ? index + len : detailMsg.length());
                    index += len;
                    logByLevel(level, mLogInitParams.baseTag, sub);
                }
            }
        }catch (Throwable ex){
            //cancel
        }
    }

    /**
     * Levels outside 1 to 5 print nothing, even when they pass the threshold check.
     */
    private void logByLevel(int level,String tag,String msg){
        switch (level){
            case 1:
                Log.v(tag, msg);
                break;
            case 2:
                Log.d(tag, msg);
                break;
            case 3:
                Log.i(tag, msg);
                break;
            case 4:
                Log.w(tag, msg);
                break;
            case 5:
                Log.e(tag, msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void setConsoleLogLevel(int consoleLogLevel) {
        // The hidden debug switches override the caller's value with 1, the same rule init
        // applies.
        if(Util.isHideDebugOpen() || Util.isHideDebugByPackageNameOpen()){
            consoleLogLevel = 1;
        }
        mConsoleLogLevel = consoleLogLevel;
    }

    /**
     * Only console output exists here, so the file level has no effect.
     */
    @Override
    public void setFileLogLevel(int fileLogLevel) {
        //do nothing
    }

    @Override
    public void tryUpload(UploadParams uploadParams, IUploaderListener uploaderListener) {
        // A non-null listener is told that no upload is needed; a null listener means nothing
        // happens.
        if(uploaderListener != null){
            uploaderListener.onDontNeedUpload("basicLog cannot support upload log!");
        }
    }

    @Override
    public void flush(boolean releaseMmap) {
        //do nothing
    }

    @Override
    public void setNetWorkAvailable(boolean networkAvailable) {
        //do nothing
    }

    @Override
    public void exit() {
        //do nothing
    }


}
