/*
 * Wraps one AppLovin MAX rewarded ad unit. loadAd clears the earlier results, starts the SDK load
 * and suspends until the listener writes true or false into _loadState. Display, click, reward,
 * hide and revenue callbacks each launch a coroutine on the shared scope that passes this instance
 * and the MaxAd to the matching ...Coroutine function. The metadata getters read the MaxAd saved
 * by the last load or display callback. After destroy cancels the scope, later callbacks launch
 * nothing.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ApplovinRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val versionParser: ApplovinVersionParser,
    private val disableAutoRetry: Boolean,
) : ApplovinAd {
    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }

    /**
     * Written on SDK callback threads and read by the getters, so it is marked volatile.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private val adFormatType = GarsavanAdFormatType.REWARD
    internal val showFlow = MutableSharedFlow<ShowEvent>()
    /**
     * Lazy because the listeners are declared further down. An eager initializer would run before
     * they are set and would register null. The first access to ad, whether from isReady, loadAd,
     * showAd or toString, creates the instance and attaches both listeners. SDK 13.2.0 and later
     * use the getInstance overload without a Context.
     */
    private val ad: MaxRewardedAd by lazy {
        val ad = when {
            versionParser.isVersionAtLeast(13, 2, 0) -> MaxRewardedAd.getInstance(adUnitId)
            else -> MaxRewardedAd.getInstance(adUnitId, context)
        }
        ad.setListener(loadShowCallback)
        ad.setRevenueListener(revenueCallback)
        if (disableAutoRetry) ad.setExtraParameter("disable_auto_retries", "true")
        ad
    }
    /**
     * A null value means a load is pending, true means it succeeded and false means it failed.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    override var requestId: String = ""

    private val loadShowCallback = object : MaxRewardedAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd

            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error

            _loadState.value = false
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error

            // The error is stored before the launch, so showErrorMsg already holds it while the
            // coroutine runs.
            scope.launch {
                onAdDisplayFailedCoroutine(this@ApplovinRewardedAd, maxAd, error)
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd

            scope.launch {
                onAdDisplayedCoroutine(this@ApplovinRewardedAd, maxAd)
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                onAdClickedCoroutine(this@ApplovinRewardedAd, maxAd)
            }
        }

        override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
            scope.launch {
                onUserRewardedCoroutine(this@ApplovinRewardedAd, maxAd)
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                onAdHiddenCoroutine(this@ApplovinRewardedAd, maxAd)
            }
        }
    }

    private val revenueCallback = MaxAdRevenueListener { maxAd ->
        scope.launch {
            onRevenueCoroutine(this@ApplovinRewardedAd, maxAd)
        }
    }

    /**
     * Returns -1.0 when no ad info is stored, for example before the first load or right after
     * loadAd resets it.
     */
    override val revenue: Double
        get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    /**
     * Returns -1 when no ad info is stored.
     */
    override val latency: Long
        get() = maxAdInfo?.requestLatencyMillis ?: -1

    override val isReady: Boolean
        get() = ad.isReady

    /**
     * Gives the message plus the latency formatted as a Duration. For example, 1500 ms shows as
     * "1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { error ->
            "${error.message}. Latency ${error.requestLatencyMillis.milliseconds}"
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    override suspend fun loadAd(): Boolean {
        // Resetting the state to null first makes first() wait for this load's callback instead of
        // returning the previous result. Clearing the info fields keeps the getters from showing
        // data from an earlier attempt.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()

        // Suspends until onAdLoaded or onAdLoadFailed writes a non-null value, then returns it.
        return _loadState.filterNotNull().first()
    }

    /**
     * showFlow is a MutableSharedFlow with no replay, so a collector only sees events emitted
     * after it subscribes.
     */
    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        ad.showAd(activity)

        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // Cancel the CoroutineScope to clean up all pending jobs.
        scope.cancel()
    }

    override fun toString(): String {
        // Reading isReady here also forces the lazy creation of the SDK instance.
        return "$TAG(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }
}
