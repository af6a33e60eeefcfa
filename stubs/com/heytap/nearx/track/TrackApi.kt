// Stand-in for the tracking SDK's event API: keeps and logs each custom event it gets.
package com.heytap.nearx.track

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object TrackApi {
    /** 收到的事件："appId/类别/事件 属性" */
    val events = CopyOnWriteArrayList<String>()

    @JvmStatic
    fun recordCustomEvent(context: Context, appId: Long, categoryId: String, eventId: String, properties: Map<String, String>) {
        val event = "$appId/$categoryId/$eventId $properties"
        events.add(event)
        Log.i("TrackApi", event)
    }
}
