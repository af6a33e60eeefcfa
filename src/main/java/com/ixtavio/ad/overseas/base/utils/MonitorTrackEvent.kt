/*
 * Immutable pair of click result and jump result, made only through Builder, whose setters return
 * the builder for chaining. Fields never set stay null in the built event.
 */
package com.ixtavio.ad.overseas.base.utils

/**
 * The click outcome a click report carries to the monitor links.
 */
class MonitorTrackEvent private constructor(val clickResultType: String?, val jumpRet: String?) {

    override fun toString(): String = "MonitorTrackEvent(clickResultType=$clickResultType, jumpRet=$jumpRet)"

    class Builder {
        private var clickResultType: String? = null
        private var jumpRet: String? = null

        fun setClickResultType(type: String?) = apply { clickResultType = type }

        fun setJumpRet(ret: String?) = apply { jumpRet = ret }

        fun build() = MonitorTrackEvent(clickResultType, jumpRet)
    }
}
