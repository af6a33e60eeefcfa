/*
 * Declares the callbacks that report the progress of a call. There are no-argument start and end
 * hooks for each stage, a set of deprecated call hooks, and parameterized call and IPC hooks that
 * carry module ids, a trace id, a name and a proxy id.
 */
package com.heytap.mspsdk.event;

public interface EventListener {

    @Deprecated
    default void onCallStart() {

    }

    @Deprecated
    void onCallInvoke();
    
    @Deprecated
    void onCallException();

    @Deprecated
    void onCallEnd();

    @Deprecated
    void onCallInvokeEnd();

    /**
     * These stage hooks have no default body, so every implementer must override each one.
     */
    void onCheckMspVersionStart();

    void onCheckMspVersionEnd();

    void onRelativeConnectDetectStart();

    void onRelativeConnectDetectEnd();

    void onCheckCoreBinderStart();

    void onCheckCoreBinderEnd();

    void onAssembleTargetBundleStart();

    void onAssembleTargetBundleEnd();

    void onCheckTargetCpStart();

    void onCheckTargetCpEnd();

    void onCoreActivityStart();

    void onCoreActivityResult();

    /**
     * All six parameterized hooks default to empty bodies, so an implementer overrides only the
     * ones it needs.
     */
    default void onCallStart(String mainModuleId, String traceId, String callName, String subModuleId, int proxyId) {

    }

    default void onIpcStart(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId){

    }

    default void onIpcFail(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId, Throwable throwable){

    }

    default void onIpcEnd(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId){

    }

    default void onCallFail(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId, Throwable throwable){

    }

    default void onCallEnd(String mainModuleId, String traceId, String callName, String subModuleId, int proxyId){

    }

}
