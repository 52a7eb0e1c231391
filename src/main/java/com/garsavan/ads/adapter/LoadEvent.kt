/*
 * The results of a load attempt: a filled ad, an ad-unit fetch error with its request id, or no
 * fill.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

internal sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()

    /**
     * The ad units could not be fetched for the load with this request id.
     */
    data class Error(val requestId: String, val error: String) : LoadEvent()

    data class NoFill(val error: String) : LoadEvent()
}
