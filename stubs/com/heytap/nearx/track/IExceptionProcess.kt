// Stand-in for the tracking SDK's IExceptionProcess: a module's crash filter and report details.
package com.heytap.nearx.track

import com.heytap.nearx.visulization_assist.TrackSerializable

interface IExceptionProcess {
    fun filter(t: Thread?, e: Throwable?): Boolean

    fun getModuleVersion(): String

    fun getKvProperties(): TrackSerializable?
}
