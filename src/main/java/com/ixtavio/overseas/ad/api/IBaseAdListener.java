/*
 * Base of the load listeners: every failed load reports its ErrorResult here.
 */
package com.ixtavio.overseas.ad.api;

import com.ixtavio.overseas.ad.cmn.base.ErrorResult;

public interface IBaseAdListener {
    void onError(ErrorResult errorResult);
}
