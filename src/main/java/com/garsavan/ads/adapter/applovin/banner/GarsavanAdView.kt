/*
 * Wraps one MAX banner view at a time inside a full-width frame. load replaces any previous
 * banner, and every MAX listener callback and every paid revenue becomes a BannerEvent on events.
 * Ads are built with the BANNER format name and without a request id. Callers collect events and
 * call destroy when they are done.
 */
package com.garsavan.ads.adapter.applovin.banner

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hosts the AppLovin banner view of the ad unit last loaded, and reports what it does as events.
 */
class GarsavanAdView(context: Context) : FrameLayout(context) {

    /**
     * No replay: events reach only those collecting when they happen.
     */
    private val _events = MutableSharedFlow<BannerEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<BannerEvent> = _events.asSharedFlow()

    private var maxAdView: MaxAdView? = null

    init {
        // Full width, with the height set by the banner.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun load(adUnitId: String) {
        // Destroying first keeps at most one MaxAdView as a child, so a reload never stacks
        // banners.
        destroy()
        maxAdView = MaxAdView(adUnitId, context).also {
            it.setListener(listener)
            // tryEmit never suspends: with no collectors the event is dropped, and once 16 events
            // wait unread, further events are dropped as well.
            it.setRevenueListener { maxAd -> _events.tryEmit(BannerEvent.Revenue(maxAd.toGarsavanAd())) }
            addView(it)
            it.loadAd()
        }
    }

    fun destroy() {
        maxAdView?.let {
            it.destroy()
            removeView(it)
        }
        // Cleared even when nothing was loaded, so destroy can be called any number of times.
        maxAdView = null
    }

    /**
     * Shared by every MaxAdView that this frame creates.
     */
    private val listener = object : MaxAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            _events.tryEmit(BannerEvent.Loaded(maxAd.toGarsavanAd()))
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            _events.tryEmit(BannerEvent.LoadFailed(adUnitId, error))
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            _events.tryEmit(BannerEvent.Displayed)
        }

        override fun onAdHidden(maxAd: MaxAd) {
            _events.tryEmit(BannerEvent.Hidden)
        }

        override fun onAdClicked(maxAd: MaxAd) {
            _events.tryEmit(BannerEvent.Clicked(maxAd.toGarsavanAd()))
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            _events.tryEmit(BannerEvent.DisplayFailed(maxAd.toGarsavanAd(), error))
        }
    }

    private fun MaxAd.toGarsavanAd() = GarsavanAd.createGarsavanAd(
        adUnitId = adUnitId,
        revenue = revenue,
        network = networkName,
        placementTag = placement,
        adFormat = GarsavanAdFormatType.BANNER.name,
        creativeId = creativeId,
        latency = requestLatencyMillis,
    )
}
