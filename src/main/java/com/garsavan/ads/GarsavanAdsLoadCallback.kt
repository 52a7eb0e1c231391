/*
 * The outcome of loading one fullscreen ad: the ad or an error text.
 */
package com.garsavan.ads

interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)

    fun onAdLoadFailed(error: String)
}
