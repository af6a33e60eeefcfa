package com.ixtavio.overseas.ad.strategy.api.response

/** Advertiser marking shown beside the ad logo. */
data class ComplianceInfo(
    val erid: String? = null,
    val advertiserInfoUrl: String? = null,
)
