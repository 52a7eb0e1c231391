/*
 * The events of one fullscreen show, one per GarsavanAdsShowCallback method; each carries the ad,
 * and Failed also carries the error text.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

internal sealed class ShowEvent {
    data class Success(val garsavanAd: GarsavanAd) : ShowEvent()

    data class Clicked(val garsavanAd: GarsavanAd) : ShowEvent()

    data class Revenue(val garsavanAd: GarsavanAd) : ShowEvent()

    data class Reward(val garsavanAd: GarsavanAd) : ShowEvent()

    data class Hidden(val garsavanAd: GarsavanAd) : ShowEvent()

    data class Failed(val garsavanAd: GarsavanAd, val error: String) : ShowEvent()
}
