/*
 * A result is built from raw ints or from the SDK's enums. adCacheEnableInfo is set separately
 * after construction and can be read by anyone.
 */
package com.ixtavio.overseas.ad.api.pro.response

/**
 * The result of one load: code is the top-level code (L1, or a channel's own code), rawCode the
 * reason under it.
 */
class ResultInfo(
    val code: Int,
    val msg: String? = null,
    val rawCode: Int = 0,
    val rawMsg: String? = null,
) {
    var adCacheEnableInfo: Map<String, Any>? = null
        private set

    val message: String get() = msg.orEmpty()

    /**
     * rawCode stays 0 and rawMsg null.
     */
    constructor(code: ResponseErr.Res.L1) : this(code.value, code.msg)

    /**
     * (POOL_ERROR, GET_CACHE_POOL_EMPTY) gives code 4, rawCode 4001, and "GET_CACHE_POOL_EMPTY" as
     * both msg and rawMsg.
     */
    constructor(l1: ResponseErr.Res.L1, err: ResponseErr.IErr) : this(l1.value, err.msg, err.value, err.msg)

    /**
     * Same as above, but the caller's msg replaces the reason's name in msg.
     */
    constructor(l1: ResponseErr.Res.L1, msg: String, err: ResponseErr.IErr) : this(l1.value, msg, err.value, err.msg)

    fun setAdCacheEnableInfo(info: Map<String, Any>?) {
        adCacheEnableInfo = info
    }

    override fun toString(): String = "ResultInfo(code=$code, msg=$msg, rawCode=$rawCode, rawMsg=$rawMsg)"
}
