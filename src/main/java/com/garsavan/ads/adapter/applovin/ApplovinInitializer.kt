/*
 * Starts the AppLovin SDK and passes it only the ids of the backend's ad units.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.util.GarsavanLogger

/**
 * Initializes the AppLovin SDK for the ad units that the backend gives.
 */
internal class ApplovinInitializer(private val applovinSdk: AppLovinSdk) {

    /**
     * Called as initializer(adUnits); it logs the SDK version and the ids, then initializes the
     * SDK once per call.
     */
    operator fun invoke(adUnits: List<AdUnit>) {
        val adUnitIds = adUnits.map { it.adUnitId }
        GarsavanLogger.info(TAG, "Initializing AppLovin SDK ${AppLovinSdk.VERSION} for ad units $adUnitIds")
        applovinSdk.initializeSdk(adUnitIds)
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
    }
}
