/*
 * Loads an ad picture from a URL into an ImageView. A two-thread pool does the HTTP fetch and the
 * bitmap decode, then a main-looper Handler posts the result back, so the view is only touched on
 * the main thread. A failed connection, a timeout or an undecodable stream all end in the fail
 * drawable. Nothing is cached, so each call downloads again.
 */
package com.ixtavio.overseas.ad.api.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object AdImageUtils {
    private const val TAG = "AdImageUtils"
    private const val TIMEOUT = 10_000

    /**
     * The threads are daemons, so queued downloads never keep the process alive. At most two
     * pictures download at once and the rest wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "ad-image").apply { isDaemon = true } }

    /** Loads the picture off the main thread and sets it on the main thread; the fail drawable on error or no URL. */
    @JvmStatic
    fun loadImageIntoView(context: Context, url: String?, imageView: ImageView, failDrawable: Drawable?) {
        if (url.isNullOrEmpty()) {
            imageView.setImageDrawable(failDrawable)
            return
        }
        // Resources are taken on the calling thread, before the task is queued, for the
        // BitmapDrawable built later.
        val resources = context.resources
        executor.execute {
            val bitmap = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = TIMEOUT
                conn.readTimeout = TIMEOUT
                try {
                    // decodeStream returns null for data it cannot decode, which falls back to
                    // failDrawable just like an exception.
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "load $url", e)
                null
            }
            Handler(Looper.getMainLooper()).post {
                imageView.setImageDrawable(if (bitmap != null) BitmapDrawable(resources, bitmap) else failDrawable)
            }
        }
    }
}
