// Stand-in for the SDK's stats (reporting) service: keeps every event it is handed and logs it, so a
// run or a test can read what was reported.
package com.ixtavio.stat

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object StatService {

    class Event(val eventId: String, val data: Map<String, String>) {
        override fun toString(): String = "$eventId$data"
    }

    private val events = CopyOnWriteArrayList<Event>()

    @JvmStatic
    fun onEvent(eventId: String, data: Map<String, String>) {
        val event = Event(eventId, data)
        events.add(event)
        Log.i("StatService", event.toString())
    }

    @JvmStatic
    fun events(): List<Event> = events.toList()

    @JvmStatic
    fun clear() = events.clear()
}
