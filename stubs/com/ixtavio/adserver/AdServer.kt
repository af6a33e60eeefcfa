// Stand-in for the ad server (channel 5): serves the strategies, ads and pictures its data folder holds on 127.0.0.1.
package com.ixtavio.adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * data/ads.json: "strategies" by posId, "placements" (ads by placementId); data/pic/<name> the pictures.
 * GET /strategy?posId= answers the posId's strategy (404 when unknown); GET /ads?placementId= answers
 * {"code":0,"ads":[...]} with each ad's id made unique per answer ("<id>-<n>") and its "pic" path
 * turned into picUrl on this server (404 for an unknown placement).
 */
class AdServer(private val dataDir: File = File("stubs/com/ixtavio/adserver/data")) {
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private val served = AtomicLong()

    /** ms the ads endpoint waits before answering, so a load can time out first. */
    @Volatile
    var adsDelayMs: Long = 0

    /** Starts the server; returns its base URL. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        executor = Executors.newCachedThreadPool().also { server.executor = it }
        server.createContext("/strategy") { ex -> ex.use { strategy(it) } }
        server.createContext("/ads") { ex -> ex.use { ads(it) } }
        server.createContext("/pic/") { ex ->
            ex.use {
                val file = File(dataDir, "pic/" + File(it.requestURI.path).name)
                if (file.isFile) reply(it, 200, file.readBytes(), "image/png") else it.sendResponseHeaders(404, -1)
            }
        }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    private fun data() = JSONObject(File(dataDir, "ads.json").readText())

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun strategy(ex: HttpExchange) {
        val posId = query(ex)["posId"]
        val strategy = posId?.let { data().getJSONObject("strategies").optJSONObject(it) }
        if (strategy == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        reply(ex, 200, strategy.put("adPosId", posId).toString().toByteArray(), "application/json")
    }

    private fun ads(ex: HttpExchange) {
        val ads = query(ex)["placementId"]?.let { data().getJSONObject("placements").optJSONArray(it) }
        if (adsDelayMs > 0) Thread.sleep(adsDelayMs)
        if (ads == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val base = "http://127.0.0.1:${ex.localAddress.port}"
        val answer = JSONArray()
        for (i in 0 until ads.length()) {
            val ad = JSONObject(ads.getJSONObject(i).toString())
            ad.put("id", ad.getString("id") + "-" + served.incrementAndGet())
            (ad.remove("pic") as? String)?.let { ad.put("picUrl", base + it) }
            answer.put(ad)
        }
        reply(ex, 200, JSONObject().put("code", 0).put("msg", "ok").put("ads", answer).toString().toByteArray(), "application/json")
    }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}
