// Stand-in for the AppLovin MAX SDK's ad, error, reward and listener types: only what this
// project calls. See the README's "Stand-ins".
package com.applovin.mediation

/**
 * format is the MAX format label: INTER, REWARDED or BANNER.
 */
class MaxAd(
    val adUnitId: String,
    val format: String,
    val revenue: Double,
    val networkName: String,
    val placement: String?,
    val creativeId: String?,
    val requestLatencyMillis: Long,
)

class MaxError(val code: Int, val message: String, val requestLatencyMillis: Long)

class MaxReward(val label: String, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(maxAd: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)

    fun onAdDisplayed(maxAd: MaxAd)

    fun onAdHidden(maxAd: MaxAd)

    fun onAdClicked(maxAd: MaxAd)

    fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(maxAd: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
