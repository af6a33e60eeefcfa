/*
 * One product's result: its product version and its changed items. CheckUpdateRequestV5 gives an
 * empty list when the reply omits item.
 */
package com.heytap.nearx.tangramconfig.bean;

import java.util.List;

/**
 * 一个产品的检查更新结果
 */
public final class CheckUpdateConfigResponse {
    public final Integer product_version;
    public final List<UpdateConfigItem> item;

    public CheckUpdateConfigResponse(Integer product_version, List<UpdateConfigItem> item) {
        this.product_version = product_version;
        this.item = item;
    }
}
