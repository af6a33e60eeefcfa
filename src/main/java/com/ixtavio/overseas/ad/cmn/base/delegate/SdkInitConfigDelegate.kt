/*
 * Allows SDK initialization for a channel unless the cloud JSON config lists that channel as
 * forbidden for the region. The context is not consulted.
 */
package com.ixtavio.overseas.ad.cmn.base.delegate

import android.content.Context
import com.ixtavio.overseas.ad.strategy.api.cloudconfig.CloudJsonConfigUtil

object SdkInitConfigDelegate {
    /** False when the cloud config forbids the channel in the region. */
    @JvmStatic
    fun canInit(context: Context?, channel: Int, region: String): Boolean =
        channel !in CloudJsonConfigUtil.getForbiddenChannels(region)
}
