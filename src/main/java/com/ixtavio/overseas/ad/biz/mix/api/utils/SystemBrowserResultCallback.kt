/*
 * A function object that writes each result it receives into a shared Ref, so the last result wins
 * and the holder of the Ref reads it afterwards.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import com.ixtavio.overseas.ad.api.EventEnums
import kotlin.jvm.internal.Ref

/**
 * Keeps the system browser's result in the Ref shared with OneLinkJumpCallback.
 */
internal class SystemBrowserResultCallback(
    private val jumpResult: Ref.ObjectRef<EventEnums.JumpResult>
) : (EventEnums.JumpResult) -> Unit {
    override fun invoke(result: EventEnums.JumpResult) {
        jumpResult.element = result
    }
}
