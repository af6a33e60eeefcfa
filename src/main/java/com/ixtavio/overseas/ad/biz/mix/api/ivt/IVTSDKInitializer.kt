/*
 * Supplies the IVT init-state string that load reports carry; it is constant, so every report gets
 * the same text.
 */
package com.ixtavio.overseas.ad.biz.mix.api.ivt

/**
 * Init state of the invalid-traffic (IVT) detection SDK, carried by load reports. This build ships
 * no IVT SDK, so its state is always "not started" (0).
 */
object IVTSDKInitializer {
    @JvmStatic
    fun getIvtInitStateInfo(): String = "ivtState:0"
}
