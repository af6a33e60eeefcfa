/*
 * Default ICloudHttpClient built on HttpURLConnection. It sends one request with the given headers
 * and optional body, and returns the status and the full body bytes.
 */
package com.heytap.nearx.tangramconfig.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * 默认 http 客户端，基于 HttpURLConnection
 */
class HttpUrlConnectionClient(private val timeoutMillis: Int = 15_000) : ICloudHttpClient {
    override fun send(method: String, url: String, body: ByteArray?, headers: Map<String, String>): CloudHttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            // Network failures come out as IOException. NetSourceDownCloudTask retries these, and
            // CheckUpdateRequestV5 turns them into null.
            val code = connection.responseCode
            // Statuses of 400 and above are read from errorStream, which may be null; in that case
            // the body is an empty array.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return CloudHttpResponse(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }
}
