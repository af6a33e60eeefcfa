/*
 * Receives a loaded app-open ad; failures come through the inherited onError.
 */
package com.ixtavio.overseas.ad.api;

public interface IAppOpenAdListener extends IBaseAdListener {
    void onAppOpenAdLoaded(IAppOpenAd ad);
}
