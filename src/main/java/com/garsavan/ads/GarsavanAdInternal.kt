/*
 * The internal view of a loaded ad, which converts into the public GarsavanAd and keeps its
 * requestId.
 */
package com.garsavan.ads

internal interface GarsavanAdInternal {
    val adUnitId: String
    val revenue: Double
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    val creativeId: String?
    val latency: Long
    val requestId: String

    /**
     * revenue is taken from the paid impression where one is known.
     */
    fun toGarsavanAd(revenue: Double = this.revenue) =
        GarsavanAd(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency, requestId)

    /**
     * The -1.0 revenue and -1 latency mark this placeholder; its requestId keeps the constructor
     * default.
     */
    companion object {
        /**
         * Stands for the ad where there is none, as in a failed show.
         */
        fun createEmptyGarsavanAd() = GarsavanAd("", -1.0, null, null, "", null, -1)
    }
}
