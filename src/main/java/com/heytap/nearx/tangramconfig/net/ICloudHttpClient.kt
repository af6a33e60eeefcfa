/*
 * Minimal HTTP contract: send a request and get back the status code and the body bytes.
 */
package com.heytap.nearx.tangramconfig.net

/**
 * 数据访问 http 客户端
 */
interface ICloudHttpClient {
    fun send(method: String, url: String, body: ByteArray?, headers: Map<String, String>): CloudHttpResponse
}

class CloudHttpResponse(val code: Int, val body: ByteArray)
