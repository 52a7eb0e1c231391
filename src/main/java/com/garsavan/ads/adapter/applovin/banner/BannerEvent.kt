/*
 * Events that GarsavanAdView emits from the MAX banner listener and the revenue listener.
 */
package com.garsavan.ads.adapter.applovin.banner

import com.applovin.mediation.MaxError
import com.garsavan.ads.GarsavanAd

/**
 * What the AppLovin banner view reports.
 */
sealed class BannerEvent {
    /**
     * Displayed and Hidden carry no ad; LoadFailed carries only the unit id and the error, because
     * no ad exists yet.
     */
    data object Displayed : BannerEvent()

    data object Hidden : BannerEvent()

    data class Loaded(val ad: GarsavanAd) : BannerEvent()

    data class LoadFailed(val adUnitId: String, val error: MaxError) : BannerEvent()

    data class Clicked(val ad: GarsavanAd) : BannerEvent()

    data class Revenue(val ad: GarsavanAd) : BannerEvent()

    data class DisplayFailed(val ad: GarsavanAd, val error: MaxError) : BannerEvent()
}
