/*
 * Passes loader log lines to AdLogUtils with their posId prefixed in brackets, so AdLogUtils'
 * switch still applies: d and i are dropped while the log is closed, and w always logs.
 */
package com.ixtavio.overseas.ad.api.utils

/**
 * Loader log: every line carries the posId it belongs to.
 */
object OverseasAdLoaderLogger {
    /**
     * A null posId leaves msg unchanged. posId "p1" turns "load" into "[p1] load", and an empty
     * posId gives "[] load".
     */
    private fun withPosId(msg: String, posId: String?) = if (posId == null) msg else "[$posId] $msg"

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, posId: String? = null) = AdLogUtils.d(tag, withPosId(msg, posId))

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String, posId: String? = null) = AdLogUtils.i(tag, withPosId(msg, posId))

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, posId: String? = null) = AdLogUtils.w(tag, withPosId(msg, posId))

    /**
     * The message is the throwable's toString, so the line shows its class and message after the
     * prefix.
     */
    @JvmStatic
    fun w(tag: String, t: Throwable, posId: String?) = AdLogUtils.w(tag, withPosId(t.toString(), posId), t)

    @JvmStatic
    fun w(tag: String, msg: String, t: Throwable, posId: String?) = AdLogUtils.w(tag, withPosId(msg, posId), t)
}
