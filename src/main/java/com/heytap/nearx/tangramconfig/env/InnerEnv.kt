/*
 * Example: the template "/v5/%s/check" with path p1 gives "/v5/p1/check".
 */
package com.heytap.nearx.tangramconfig.env

object InnerEnv {
    /** 把产品路径填入检查更新地址模板的 %s */
    fun getSingleProductConfigUpdateUrls(url: String, productPath: String): String = url.format(productPath)
}
