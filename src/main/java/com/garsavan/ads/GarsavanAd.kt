/*
 * The public ad record passed to app callbacks, with a factory that Java code can call.
 */
package com.garsavan.ads

/**
 * The ad as the app sees it. revenue is per impression; requestId is that of the load that got it.
 */
data class GarsavanAd(
    val adUnitId: String,
    val revenue: Double,
    val networkName: String?,
    val placementTag: String?,
    val adFormat: String,
    val creativeId: String?,
    val latency: Long,
    val requestId: String = "",
) {
    companion object {
        /**
         * JvmStatic lets Java call GarsavanAd.createGarsavanAd directly; the factory never sets
         * requestId, so the ad keeps the default.
         */
        @JvmStatic
        fun createGarsavanAd(
            adUnitId: String,
            revenue: Double,
            network: String?,
            placementTag: String?,
            adFormat: String,
            creativeId: String?,
            latency: Long,
        ) = GarsavanAd(adUnitId, revenue, network, placementTag, adFormat, creativeId, latency)
    }
}
