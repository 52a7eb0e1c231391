/*
 * What the app hears about one banner: load, click and paid revenue.
 */
package com.garsavan.ads

interface GarsavanAdsBannerCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)

    fun onAdLoadFailed(error: String)

    fun onAdClicked(ad: GarsavanAd)

    fun onAdRevenuePaid(ad: GarsavanAd)
}
