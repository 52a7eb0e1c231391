// Stand-in for the AppLovin MAX SDK's interstitial ad (see MaxFullscreenAd).
package com.applovin.mediation.ads

import android.content.Context

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAd(adUnitId, "INTER") {
    constructor(adUnitId: String, context: Context) : this(adUnitId)
}
