/*
 * Receives whether a delegated jump to a download detail page succeeded.
 */
package com.ixtavio.overseas.ad.api;

public interface IDownloadResultCallback {
    void onResult(boolean isSuccess);
}
