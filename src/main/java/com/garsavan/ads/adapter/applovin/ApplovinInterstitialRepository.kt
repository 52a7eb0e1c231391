/*
 * Caches MaxInterstitialAd objects by ad unit id, so every request for an id after the first gets
 * the instance created first. A new instance is built with or without a context, depending on the
 * SDK version check.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.concurrent.ConcurrentHashMap

internal class ApplovinInterstitialRepository(private val versionParser: ApplovinVersionParser) {
    private val interstitialAdMap: ConcurrentHashMap<String, MaxInterstitialAd> = ConcurrentHashMap()

    fun getOrCreate(
        adUnitId: String,
        context: Context
    ): MaxInterstitialAd = interstitialAdMap[adUnitId]
        ?: createInterstitialAd(adUnitId, context).also { interstitialAdMap[adUnitId] = it }

    private fun createInterstitialAd(
        adUnitId: String,
        context: Context
    ): MaxInterstitialAd = if (versionParser.isVersionAtLeast(13, 2)) {
        // With a version of at least 13.2, the constructor without a Context is used and the
        // context argument is ignored.
        MaxInterstitialAd(adUnitId)
    } else {
        MaxInterstitialAd(adUnitId, context)
    }

    companion object {
        private const val TAG = "ApplovinInterstitialRepository"
    }
}
