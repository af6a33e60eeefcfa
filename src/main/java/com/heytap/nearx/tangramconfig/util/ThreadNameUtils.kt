/*
 * Builds and applies thread names of the form tangram-<last five id chars>-<suffix>, and prints a
 * config item with the host in its URL masked.
 */
package com.heytap.nearx.tangramconfig.util

import android.net.Uri
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem

/**
 * Ids shorter than five characters are kept whole. An id ending in 12345 gives
 * tangram-12345-<suffix>.
 */
fun getLastFiveCharsOfProductId(productId: String): String = productId.takeLast(5)

fun buildThreadNameWithSuffix(productId: String, suffix: String): String =
    "tangram-" + getLastFiveCharsOfProductId(productId) + "-" + suffix

fun updateThreadNameIfNeeded(productId: String, suffix: String) {
    val name = buildThreadNameWithSuffix(productId, suffix)
    if (Thread.currentThread().name != name) {
        Thread.currentThread().name = name
    }
}

/** 打印用：下载地址的主机名打码 */
fun UpdateConfigItem.printHostDesensitize(): String {
    val host = url?.let { Uri.parse(it).host }
    return "UpdateConfigItem(config_code=$config_code, type=$type, version=$version, " +
        "config_version=$config_version, url=${host?.let { url.replace(it, "***") } ?: url})"
}
