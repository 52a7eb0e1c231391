// Stand-in for the AppLovin MAX SDK's rewarded ad (see MaxFullscreenAd): one instance per ad
// unit; its close rewards the user before it reports the ad hidden.
package com.applovin.mediation.ads

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, "REWARDED") {
    companion object {
        private val instances = ConcurrentHashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String): MaxRewardedAd = instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context) = getInstance(adUnitId)
    }
}
