/*
 * Bridges ApplovinRewardedAd's MAX listener callbacks into ShowEvents on its showFlow, with one
 * suspend function per callback that returns when emit returns.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.garsavan.ads.adapter.ShowEvent

// The show events of ApplovinRewardedAd, emitted on its showFlow from its listeners.

internal suspend fun onAdDisplayedCoroutine(ad: ApplovinRewardedAd, maxAd: MaxAd) =
    ad.showFlow.emit(ShowEvent.Success(ad.toGarsavanAd()))

internal suspend fun onAdClickedCoroutine(ad: ApplovinRewardedAd, maxAd: MaxAd) =
    ad.showFlow.emit(ShowEvent.Clicked(ad.toGarsavanAd()))

internal suspend fun onUserRewardedCoroutine(ad: ApplovinRewardedAd, maxAd: MaxAd) =
    ad.showFlow.emit(ShowEvent.Reward(ad.toGarsavanAd()))

internal suspend fun onAdHiddenCoroutine(ad: ApplovinRewardedAd, maxAd: MaxAd) =
    ad.showFlow.emit(ShowEvent.Hidden(ad.toGarsavanAd()))

/**
 * The MaxError is reduced to its message text.
 */
internal suspend fun onAdDisplayFailedCoroutine(ad: ApplovinRewardedAd, maxAd: MaxAd, error: MaxError) =
    ad.showFlow.emit(ShowEvent.Failed(ad.toGarsavanAd(), error.message))

/**
 * Only the revenue event takes the MaxAd's own revenue; every other event reports the revenue
 * stored on the ad.
 */
internal suspend fun onRevenueCoroutine(ad: ApplovinRewardedAd, maxAd: MaxAd) =
    ad.showFlow.emit(ShowEvent.Revenue(ad.toGarsavanAd(maxAd.revenue)))
