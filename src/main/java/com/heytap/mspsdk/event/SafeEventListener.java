/*
 * Fans every EventListener callback out to a list of inner listeners, calling each one in list
 * order with the same arguments. Each inner call sits in its own try block. A Throwable from one
 * listener goes to handleException, which logs it through MspLog.e, and the loop moves on to the
 * next listener, so the caller sees no exception from a listener. Because the class is itself an
 * EventListener, it can stand wherever a single listener is expected.
 */
package com.heytap.mspsdk.event;

import com.heytap.mspsdk.log.MspLog;

import java.util.Arrays;
import java.util.List;

public class SafeEventListener implements EventListener {

    /**
     * Listeners to notify, visited front to back on every callback. A null entry makes that call
     * throw NullPointerException inside the try, so it is logged and skipped like any other
     * failing listener.
     */
    private final List<EventListener> innerListeners;

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list backed by it. With no arguments
     * the list is empty, and every callback returns without doing anything.
     */
    public SafeEventListener(EventListener... innerListeners) {
        this.innerListeners = Arrays.asList(innerListeners);
    }

    /**
     * Stores the given list itself, so later changes to it show up in later dispatches. A null
     * list is accepted here but fails on the first callback, where the for-each loop, which sits
     * outside the try, throws NullPointerException to the caller.
     */
    public SafeEventListener(List<EventListener> innerListeners) {
        this.innerListeners = innerListeners;
    }

    /**
     * Example: with listeners A, B and C where B throws, A has already run, B's throwable goes to
     * handleException, and C still receives the event. The other forwarding methods follow this
     * same per-listener try and catch.
     */
    @Override
    public void onCallStart(String mainModuleId, String traceId, String callName, String subModuleId, int proxyId) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallStart(mainModuleId, traceId, callName, subModuleId, proxyId);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onIpcStart(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onIpcStart(mainModuleId, traceId, ipcName, subModuleId, proxyId);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /**
     * The throwable parameter is the failure being reported and is passed on unchanged; only
     * throwables raised by the listeners themselves reach handleException.
     */
    @Override
    public void onIpcFail(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId, Throwable throwable) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onIpcFail(mainModuleId, traceId, ipcName, subModuleId, proxyId, throwable);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onIpcEnd(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onIpcEnd(mainModuleId, traceId, ipcName, subModuleId, proxyId);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /**
     * Same split as onIpcFail: the reported throwable is forwarded, and a listener's own throwable
     * is logged.
     */
    @Override
    public void onCallFail(String mainModuleId, String traceId, String ipcName, String subModuleId, int proxyId, Throwable throwable) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallFail(mainModuleId, traceId, ipcName, subModuleId, proxyId, throwable);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCallEnd(String mainModuleId, String traceId, String callName, String subModuleId, int proxyId) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallEnd(mainModuleId, traceId, callName, subModuleId, proxyId);
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /**
     * The no-argument stage hooks are abstract in EventListener, so this class must override each
     * of them; each one forwards to the inner listeners.
     */
    @Override
    public void onCheckMspVersionStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckMspVersionStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCheckMspVersionEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckMspVersionEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onRelativeConnectDetectStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onRelativeConnectDetectStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onRelativeConnectDetectEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onRelativeConnectDetectEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCheckCoreBinderStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckCoreBinderStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCheckCoreBinderEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckCoreBinderEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onAssembleTargetBundleStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onAssembleTargetBundleStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onAssembleTargetBundleEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onAssembleTargetBundleEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCheckTargetCpStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckTargetCpStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCheckTargetCpEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckTargetCpEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCoreActivityStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCoreActivityStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCoreActivityResult() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCoreActivityResult();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /**
     * EventListener gives this deprecated hook an empty default body, and only this override
     * carries it to the inner listeners; without it the call would stop here. The parameterized
     * hooks above are overridden for the same reason.
     */
    @Override
    public void onCallStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallStart();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCallException() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallException();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCallInvoke() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallInvoke();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /**
     * Forwards the deprecated no-argument end hook, which is separate from the parameterized
     * onCallEnd above.
     */
    @Override
    public void onCallEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    @Override
    public void onCallInvokeEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallInvokeEnd();
            } catch (Throwable t) {
                handleException(t);
            }
        }
    }

    /**
     * Logs the throwable and returns without rethrowing. Since the callers catch Throwable rather
     * than only Exception, Errors thrown by a listener are also logged and absorbed here, and the
     * dispatch loop continues.
     */
    private void handleException(Throwable t) {
        MspLog.e(t);
    }
}
