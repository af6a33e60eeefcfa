/*
 * Defines the load chain's exceptions. The subclasses differ only by type, which lets callers
 * catch by stage, and PoolException also carries rank and cache info.
 */
package com.ixtavio.overseas.ad.api.pro.exception

import com.ixtavio.overseas.ad.api.pro.response.ResponseErr

/**
 * A failure of the load chain with its reason (err); rawCode and rawMsg carry what a channel or
 * server answered.
 */
open class BaseException(
    reason: ResponseErr.IErr,
    detail: String? = null,
    val rawCode: Int = reason.value,
    val rawMsg: String? = detail,
) : Exception(if (detail.isNullOrEmpty()) reason.msg else "${reason.msg}:$detail") {
    /**
     * err keeps the reason's code with the full message: reason NO_AD with detail "x" gives
     * ErrInfo(3005, "NO_AD:x"), while a null or empty detail leaves the message as "NO_AD".
     */
    val err: ResponseErr.IErr = ResponseErr.ErrInfo(reason.value, message!!)
    val code: Int = reason.value
    /**
     * The non-null assertion holds because the constructor always passes a string.
     */
    val msg: String get() = message!!
}

class VerifyException(reason: ResponseErr.IErr, detail: String? = null) : BaseException(reason, detail)

/**
 * Sets rawCode, while rawMsg stays equal to detail.
 */
class StrategyException(reason: ResponseErr.IErr, detail: String? = null, rawCode: Int = reason.value) :
    BaseException(reason, detail, rawCode)

/**
 * The only subclass that sets both rawCode and rawMsg, for a channel's own answer.
 */
class ChannelException(reason: ResponseErr.IErr, detail: String? = null, rawCode: Int = reason.value, rawMsg: String? = detail) :
    BaseException(reason, detail, rawCode, rawMsg)

class InnerException(reason: ResponseErr.IErr, detail: String? = null) : BaseException(reason, detail)

class UserCancelException(reason: ResponseErr.IErr, detail: String? = null) : BaseException(reason, detail)

/**
 * rankInfo defaults to empty and adCacheInfos to null.
 */
class PoolException(
    reason: ResponseErr.IErr,
    detail: String? = null,
    val rankInfo: String = "",
    val adCacheInfos: Map<String, Any>? = null,
) : BaseException(reason, detail)
