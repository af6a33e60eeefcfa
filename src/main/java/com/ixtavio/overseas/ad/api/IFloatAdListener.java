/*
 * Receives a loaded floater ad as an ITemplateAd rather than an IFloatAd.
 */
package com.ixtavio.overseas.ad.api;

import com.ixtavio.overseas.ad.api.template.ITemplateAd;

public interface IFloatAdListener extends IBaseAdListener {
    void onFloatAdLoaded(ITemplateAd ad);
}
