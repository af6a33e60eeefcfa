/*
 * Holds a parsed check update reply. CheckUpdateRequestV5 sets error_code to 0 when it is absent
 * and leaves product null when the reply has none.
 */
package com.heytap.nearx.tangramconfig.bean;

import java.util.List;

/**
 * 检查更新接口的返回：error_code 为 200 时 product 为有更新的产品，空表示本地已最新
 */
public final class CheckUpdateBatchResponse {
    public final Integer error_code;
    public final List<CheckUpdateConfigResponse> product;

    public CheckUpdateBatchResponse(Integer error_code, List<CheckUpdateConfigResponse> product) {
        this.error_code = error_code;
        this.product = product;
    }
}
