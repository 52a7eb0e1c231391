/*
 * Everything the app hears during one fullscreen show, from display or failure to hide and reward.
 */
package com.garsavan.ads

interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(ad: GarsavanAd)

    fun onAdShowFailed(ad: GarsavanAd, error: String)

    fun onAdClicked(ad: GarsavanAd)

    fun onAdHidden(ad: GarsavanAd)

    fun onAdRevenuePaid(ad: GarsavanAd)

    fun onAdRewarded(ad: GarsavanAd)
}
