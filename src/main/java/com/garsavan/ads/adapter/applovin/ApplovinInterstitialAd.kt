/*
 * Wraps one MAX interstitial ad unit behind ApplovinAd and turns its listener callbacks into a
 * load result and a stream of show events. The SDK object comes from the repository on first use,
 * so wrappers with the same ad unit id get the same instance. loadAd clears the stored ad info and
 * errors, starts a load and suspends until a listener writes true or false into the load state.
 * showAd starts display and returns a flow. Display, click, hide, reward, failure and revenue
 * callbacks emit into that flow from a private scope, which destroy cancels.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val interstitialRepository: ApplovinInterstitialRepository,
    context: Context,
    private val disableAutoRetry: Boolean,
    internal val isRewardOnAdHidden: Boolean,
) : ApplovinAd {

    private val adFormatType = GarsavanAdFormatType.INTER

    /**
     * This flow has no replay and no buffer, so an event emitted while nobody collects is dropped,
     * and emit suspends until the current collectors take it.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * These fields are volatile, so values written by listener callbacks are visible to getters
     * called on any thread.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null
    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null
    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null
    override var requestId: String = ""

    /**
     * The SDK object is created lazily, on first load, show or readiness check. By then the
     * listener fields declared further down are initialised, so they can be attached here.
     */
    private val ad: MaxInterstitialAd by lazy {
        val maxAd = interstitialRepository.getOrCreate(adUnitId, context)
        maxAd.setListener(loadShowCallback)
        maxAd.setRevenueListener(revenueCallback)
        if (disableAutoRetry) { maxAd.setExtraParameter("disable_auto_retries", "true") }
        maxAd
    }

    /**
     * null means the current load has no outcome yet; onAdLoaded sets true and onAdLoadFailed sets
     * false.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    override suspend fun loadAd(): Boolean {
        // The reset runs before ad.loadAd, so filterNotNull waits for this load instead of
        // returning an earlier true or false at once.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()

        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        ad.showAd(activity)
        // Collectors receive only the events emitted after they subscribe.
        return showFlow.asSharedFlow()
    }
    override val isReady: Boolean get() = ad.isReady

    private val loadShowCallback = object : MaxAdListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch { showFlow.emit(ShowEvent.Success(toGarsavanAd())) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch { showFlow.emit(ShowEvent.Clicked(toGarsavanAd())) }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            // Shown for a rewarded request, the interstitial rewards the user when it closes.
            scope.launch {
                // Both events are emitted in one coroutine, so collectors see Reward before
                // Hidden.
                if (isRewardOnAdHidden) showFlow.emit(ShowEvent.Reward(toGarsavanAd()))
                showFlow.emit(ShowEvent.Hidden(toGarsavanAd()))
            }
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            scope.launch { showFlow.emit(ShowEvent.Failed(toGarsavanAd(), error.message)) }
        }
    }

    private val revenueCallback = MaxAdRevenueListener { maxAd ->
        scope.launch { showFlow.emit(ShowEvent.Revenue(toGarsavanAd(maxAd.revenue))) }
    }

    /**
     * -1.0 here and -1 for latency are returned while no ad has been loaded or displayed.
     */
    override val revenue: Double get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String? get() = maxAdInfo?.networkName

    override val placementTag: String? get() = maxAdInfo?.placement

    override val adFormat: String get() = adFormatType.name

    override val creativeId: String? get() = maxAdInfo?.creativeId

    override val latency: Long get() = maxAdInfo?.requestLatencyMillis ?: -1

    /**
     * For example, the message "No fill" with a latency of 1500 ms gives "No fill. Latency 1.5s".
     */
    override val loadErrorMsg: String? get() = maxAdLoadErrorInfo?.run {
        "$message. Latency ${requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
    }

    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message

    /**
     * Coroutines launched after this never run, so later callbacks emit nothing. The shared SDK
     * object stays cached in the repository.
     */
    override fun destroy() {
        scope.cancel()
    }

    override fun toString(): String {
        return "$TAG(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
