// Stand-in for the cloud config server: answers check-update requests for a product from its data folder and serves the signed files on 127.0.0.1.
package com.heytap.configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * data/products/<productId>.json lists the product's configs (code, type, version, the file under
 * data/files, inline or as a link); a "tamper" config is served with its file altered after signing.
 * Files are signed at run time with data/signing_key.pk8 (test key; its public key is the client's signatureKey).
 */
class ConfigServer(private val dataDir: File = File("stubs/com/heytap/configserver/data")) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** 服务地址，交给客户端的 AreaHost */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private val signingKey by lazy {
        KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getDecoder().decode(File(dataDir, "signing_key.pk8").readText().trim()))
        )
    }

    init {
        http.createContext("/v5/sdk/") { ex -> ex.use { checkUpdate(it) } }
        http.createContext("/files/") { ex ->
            ex.use {
                val (_, _, product, code) = it.requestURI.path.split("/")
                val bytes = product(product)?.let { p -> config(p, code) }?.let { c -> signedFile(c) }
                if (bytes == null) it.sendResponseHeaders(404, -1) else reply(it, bytes)
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    fun product(productId: String): JSONObject? =
        File(dataDir, "products/$productId.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }

    fun config(product: JSONObject, code: String): JSONObject? {
        val configs = product.getJSONArray("configs")
        return (0 until configs.length()).map { configs.getJSONObject(it) }.firstOrNull { it.getString("config_code") == code }
    }

    // POST /v5/sdk/<productId>/checkUpdate or nextCheckUpdate: items whose version differs from the client's
    private fun checkUpdate(ex: HttpExchange) {
        val product = product(ex.requestURI.path.split("/")[3])
        if (ex.requestMethod != "POST" || product == null) {
            reply(ex, JSONObject().put("error_code", 404).toString().toByteArray())
            return
        }
        val request = JSONObject(ex.requestBody.readBytes().decodeToString()).getJSONArray("item")
        val items = JSONArray()
        for (i in 0 until request.length()) {
            val asked = request.getJSONObject(i)
            val code = asked.getString("config_code")
            val config = config(product, code)
            if (config == null) {
                items.put(JSONObject().put("config_code", code).put("version", -2))
                continue
            }
            val version = config.getInt("version")
            if (version == asked.optInt("version")) continue
            val item = JSONObject().put("config_code", code).put("type", config.getInt("type"))
                .put("version", version).put("config_version", version)
            if (version > 0) {
                if (config.optBoolean("inline")) {
                    item.put("content", Base64.getEncoder().encodeToString(signedFile(config)))
                } else {
                    item.put("url", "$url/files/${ex.requestURI.path.split("/")[3]}/$code")
                }
            }
            items.put(item)
        }
        val products = JSONArray()
        if (items.length() > 0) products.put(JSONObject().put("product_version", product.getInt("product_version")).put("item", items))
        reply(ex, JSONObject().put("error_code", 200).put("product", products).toString().toByteArray())
    }

    /**
     * Signed file: short magic, short format, int length of what follows up to the file bytes, short size of
     * the (empty) legacy signature field and the field, int version, byte type, the ECDSA signature of the
     * file bytes, then the gzipped file bytes.
     */
    fun signedFile(config: JSONObject): ByteArray {
        val gzipped = Buffer().also { b ->
            GzipSink(b).buffer().use { it.write(File(dataDir, "files/" + config.getString("file")).readBytes()) }
        }.readByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingKey)
            update(gzipped)
            sign()
        }
        if (config.optBoolean("tamper")) gzipped[gzipped.size - 1] = (gzipped.last() + 1).toByte()
        return Buffer().writeShort(0x4E58).writeShort(1)
            .writeInt(2 + 5 + signature.size).writeShort(0)
            .writeInt(config.getInt("version")).writeByte(config.getInt("type"))
            .write(signature).write(gzipped).readByteArray()
    }

    private fun reply(ex: HttpExchange, body: ByteArray) {
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
