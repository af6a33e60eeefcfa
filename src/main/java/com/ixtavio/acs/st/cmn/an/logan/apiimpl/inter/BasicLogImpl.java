/*
 * Writes log messages only to the Android console, filtered by a numeric console level; exit,
 * flush, network state and file level do nothing, and upload requests are answered as not needed.
 * init and setConsoleLogLevel set the threshold, and if either Util hide-debug switch is open they
 * force it to 1 so every mapped level prints; init also turns on LogDebug. log prints only while
 * LogDebug reports debug, and it splits long detail text into 3072-character pieces, each passed
 * to logByLevel under the base tag from the init params.
 */
package com.ixtavio.acs.st.cmn.an.logan.apiimpl.inter;

import android.util.Log;

import com.ixtavio.acs.st.cmn.an.logan.api.IUploaderListener;
import com.ixtavio.acs.st.cmn.an.logan.api.LogInitParams;
import com.ixtavio.acs.st.cmn.an.logan.api.UploadParams;
import com.ixtavio.acs.st.cmn.an.logan.apiimpl.LogDebug;
import com.ixtavio.acs.st.cmn.an.logan.apiimpl.msg.LogPrintMsg;
import com.ixtavio.acs.st.cmn.an.logan.utils.Util;

public class BasicLogImpl implements IInterLog {

    private LogInitParams mLogInitParams;
    /**
     * -1 means no threshold yet, so log prints nothing until init or setConsoleLogLevel replaces
     * it.
     */
    private int mConsoleLogLevel = -1;

    @Override
    public void init(LogInitParams logInitParams) {
        mLogInitParams = logInitParams;
        try {
            Util.setHideDebug();
            Util.setHideDebugByPackageName(logInitParams.context);
            // An open switch overrides the caller's level with 1, the lowest level logByLevel
            // maps, so all mapped levels reach the console.
            if(Util.isHideDebugOpen() || Util.isHideDebugByPackageNameOpen()){
                LogDebug.enableDebug();
                Util.forceSetApkInDebug();
                mConsoleLogLevel = 1;
            }else{
                mConsoleLogLevel = mLogInitParams.consoleLogLevel;
            }
        }catch (Throwable e){

        }
    }

    @Override
    public void exit() {

    }

    @Override
    public void setNetWorkAvailable(boolean available) {

    }

    @Override
    public void flush(boolean sync) {

    }

    @Override
    public void log(LogPrintMsg logPrintMsg) {
        // Messages lacking text or tag are dropped without output.
        if(logPrintMsg == null || logPrintMsg.msg == null || logPrintMsg.tag == null){
            return;
        }
        int level = logPrintMsg.logLevel;
        try{
            if(LogDebug.isDebug()){
                if(mConsoleLogLevel != -1){
                    if(level >= mConsoleLogLevel){
                        String content = Util.getDetailMsg(logPrintMsg);
                        int length = content.length();
                        // 这里分段打印 防止log不全
                        if(length <= 3072){
                            logByLevel(level, mLogInitParams.baseTag, content);
                        }else{
                            // Chunks run from start to start+3072, with the last cut at length.
                            // For length 7000 they are 0–3072, 3072–6144 and 6144–7000; start then
                            // becomes 9216 and the loop ends.
                            int start = 0;
                            int end = 0;
                            do{
                                end = start + 3072;
                                if(length <= end){
                                    end = length;
                                }
                                String subStr = content.substring(start, end);
                                logByLevel(level, mLogInitParams.baseTag, subStr);
                                start += 3072;
                            }while(length > start);
                        }
                    }
                }
            }
        }catch(Throwable e){

        }
    }

    /**
     * Levels 1 to 5 map to verbose, debug, info, warn and error; any other value prints nothing,
     * even one that passed the threshold.
     */
    private void logByLevel(int level, String tag , String content){
        switch(level){
            case 1 :{
                Log.v(tag, content);
                break;
            }
            case 2 :{
                Log.d(tag, content);
                break;
            }
            case 3 :{
                Log.i(tag, content);
                break;
            }
            case 4 :{
                Log.w(tag, content);
                break;
            }
            case 5 :{
                Log.e(tag, content);
                break;
            }
            default :{
                break;
            }
        }
    }

    @Override
    public void tryUpload(UploadParams uploadParams, IUploaderListener uploaderListener) {
        // No upload is attempted; a null listener gets no callback.
        if(uploaderListener != null){
            uploaderListener.onDontNeedUpload("basicLog cannot support upload log!");
        }
    }

    @Override
    public void setFileLogLevel(int logLevel) {

    }

    @Override
    public void setConsoleLogLevel(int consoleLogLevel) {
        if(Util.isHideDebugOpen() || Util.isHideDebugByPackageNameOpen()){
            mConsoleLogLevel = 1;
        }else{
            mConsoleLogLevel = consoleLogLevel;
        }
    }
}
