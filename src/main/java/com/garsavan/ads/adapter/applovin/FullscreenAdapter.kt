/*
 * Loads and shows AppLovin interstitial and rewarded ads, keeping one ApplovinAd per ad unit id in
 * two synchronized maps that loadAd fills, isAdReady queries and showAd draws from.
 * configureAdUnits should run before loading, because the per-unit auto-retry flag is read only
 * when an instance is first created. loadAd records the unit order for its format, returns a ready
 * instance at once if there is one, and otherwise starts the pending loads in parallel on the
 * scope and returns the first success. Every load outcome is reported through
 * trackAdSequentialCall. BANNER and MREC throw IllegalStateException throughout.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import java.util.Collections
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class FullscreenAdapter(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val configRepository: ConfigRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser
) {
    companion object {
        private const val TAG = "ApplovinAdapter"
        /**
         * A single shared failure result, so every empty load returns the same Exception instance.
         */
        private val noAdResult = Result.failure<GarsavanAdInternal>(Exception("No ad available"))
    }

    /**
     * Keyed by ad unit id; createOrGetAdInstance reuses an entry, so later loads and shows for
     * that id work on the same object.
     */
    val interstitialInstances = Collections.synchronizedMap(mutableMapOf<String, ApplovinAd>())
    val rewardedInstances = Collections.synchronizedMap(mutableMapOf<String, ApplovinAd>())
    private val interstitialAdRepository = ApplovinInterstitialRepository(versionParser)

    /**
     * Holds the full AdUnit list from configureAdUnits; createOrGetAdInstance matches entries by
     * adUnitId to set each new instance's auto-retry flag.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds = emptyList<AdUnit>()

    /**
     * Unit ids in the order passed to the latest INTER loadAd; showAd uses it to rank candidates
     * when revenue is unknown. The whole list is replaced, never mutated, so the volatile
     * reference is enough for readers.
     */
    @Volatile
    private var interstitialAdUnitOrderList = emptyList<String>()

    @Volatile
    private var rewardedAdUnitOrderList = emptyList<String>()

    /**
     * With no id, any ready instance counts, and REWARD also accepts a ready interstitial when the
     * config fallback is on. With an id, only that format's own map is checked, with no fallback.
     */
    fun isAdReady(adFormatType: GarsavanAdFormatType, adUnitId: String? = null): Boolean {
        val targetAd = when(adFormatType) {
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            GarsavanAdFormatType.INTER -> {
                if(adUnitId == null) {
                    interstitialInstances.values.firstOrNull { it.isReady }
                } else {
                    interstitialInstances[adUnitId]?.takeIf { ad -> ad.isReady }
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if(adUnitId == null) {
                    rewardedInstances.values.firstOrNull { it.isReady } ?: if(isRewardedToInterstitialFallbackEnabled()) {
                        interstitialInstances.values.firstOrNull { it.isReady }
                    } else null
                } else {
                    rewardedInstances[adUnitId]?.takeIf { it.isReady }
                }
            }
        }

        return targetAd != null
    }

    private fun isRewardedToInterstitialFallbackEnabled(): Boolean {
        return configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED
    }

    /**
     * The list is stored before the initializer runs. Instances already in the maps keep the flag
     * they were built with.
     */
    fun configureAdUnits(adUnits: List<AdUnit>) {
        autoRetryDisabledAdUnitIds = adUnits
        initializer(adUnits)
    }

    suspend fun loadAd(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String
    ): Result<GarsavanAdInternal> {
        // Stored before anything else so a later showAd ranks candidates by this call's unit
        // order.
        val adUnitOrderList = createAndStoreFallbackAdUnitOrderList(adFormatType, adUnits)

        val sdkKey = SdkServiceLocator.applovinSdk.sdkKey
        GarsavanLogger.info(TAG, "Loading for $adFormatType from placement format $placementFormat with AppLovin key $sdkKey, has started")

        // An existing instance is returned as is, keeping its original timeout and context; only
        // new ones get this unit's timeoutSecs, e.g. 5 becomes a 5 s load limit.
        val allAdInstances = adUnits.map {
            val adUnitId = it.adUnitId
            val timeout = it.timeoutSecs.toDuration(DurationUnit.SECONDS)
            createOrGetAdInstance(adFormatType, adUnitId, timeout, context)
        }
        val adInstancesAlreadyLoaded = allAdInstances.filter { adInstance -> adInstance.isReady }
        val adInstancesToBeLoaded = allAdInstances.filterNot { adInstance -> adInstance.isReady }

        // Only not-ready instances get the requestId and a load. The async jobs belong to scope,
        // not to the caller, so they keep running after loadAd returns early.
        val loadDeferred = adInstancesToBeLoaded.onEach {
            it.requestId = requestId
        }.associateWith { ad ->
            scope.async {
                startLoadingAd(adFormatType, placementFormat, ad)
            }
        }

        GarsavanLogger.info(TAG,"Ads loaded: $adInstancesAlreadyLoaded")
        GarsavanLogger.info(TAG,"Ads to be loaded: ${loadDeferred.keys}")

        // An already-ready ad wins without waiting; the background loads started above still
        // complete and fill their instances for later shows.
        if(adInstancesAlreadyLoaded.isNotEmpty()) {
            // an ad has already loaded
            adInstancesAlreadyLoaded.findHighestCpmAd(adFormatType, adUnitOrderList)?.let {
                return Result.success(it)
            }
        }

        // Each deferred becomes a one-item flow, and merge emits results in completion order.
        // filterNotNull skips failed or timed-out loads, and firstOrNull stops at the first
        // success without cancelling the other deferreds. An empty unit list yields null.
        val firstLoadedAd = loadDeferred.values.map { deferred ->
            flow {
                emit(deferred.await())
            }
        }.merge().filterNotNull().firstOrNull()

        if(firstLoadedAd != null) {
            return Result.success(firstLoadedAd)
        }

        return noAdResult
    }

    /**
     * The fallback order is simply the input order of the units, with duplicates kept as given.
     */
    private fun createAndStoreFallbackAdUnitOrderList(adFormatType: GarsavanAdFormatType, adUnits: List<AdUnit>): List<String> {
        val list = adUnits.map { it.adUnitId }

        when(adFormatType) {
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            GarsavanAdFormatType.INTER -> interstitialAdUnitOrderList = list
            GarsavanAdFormatType.REWARD -> rewardedAdUnitOrderList = list
        }

        return list
    }

    /**
     * The format is checked before any map lookup, so unsupported formats never create or store an
     * instance.
     */
    private fun createOrGetAdInstance(adFormatType: GarsavanAdFormatType, adUnitId: String, loadTimeout: Duration, context: Context): ApplovinAd {
        when(adFormatType) {
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            GarsavanAdFormatType.INTER -> {
                return interstitialInstances[adUnitId] ?: ApplovinInterstitialAd(
                    adUnitId,
                    loadTimeout,
                    interstitialAdRepository,
                    context,
                    autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId },
                    isRewardedToInterstitialFallbackEnabled()
                ).also {
                    interstitialInstances[adUnitId] = it
                }
            }

            GarsavanAdFormatType.REWARD -> {
                return rewardedInstances[adUnitId] ?: ApplovinRewardedAd(
                    context,
                    adUnitId,
                    loadTimeout,
                    versionParser,
                    autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                ).also {
                    rewardedInstances[adUnitId] = it
                }
            }
        }
    }

    /**
     * withTimeout bounds ad.loadAd by the instance's own loadTimeout. Success and failure are both
     * tracked, and a timeout is caught, tracked as unfilled and turned into null. Exceptions of
     * other types are not caught here and surface from the deferred when it is awaited.
     */
    private suspend fun startLoadingAd(adFormatType: GarsavanAdFormatType, placementFormatType: GarsavanAdFormatType, ad: ApplovinAd): ApplovinAd? {
        try {
            return withTimeout(ad.loadTimeout) {
                val isLoadSuccess = ad.loadAd()

                if (isLoadSuccess) {
                    val latency = ad.latency.toDuration(DurationUnit.MILLISECONDS)
                    // Revenue is treated as a per-impression value, so 0.002 logs a cpm of 2.0.
                    val cpm = ad.revenue * 1000
                    GarsavanLogger.info(TAG, "Load success ($latency) $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}, cpm: $cpm")
                    trackAdSequentialCall(ad, placementFormatType, true)
                    return@withTimeout ad
                } else {
                    val message = "Load failed $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}. Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, message)
                    trackAdSequentialCall(ad, placementFormatType, false, message)
                    return@withTimeout null
                }
            }
        } catch (e: TimeoutCancellationException) {
            // timeout was reached
            val message = "Load timeout (${ad.loadTimeout}) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, message)
            trackAdSequentialCall(ad, placementFormatType, false, message)
        }

        return null
    }

    /**
     * Picks a candidate and returns its show events. When none is ready, it returns a one-item
     * flow with a Failed event on an empty ad instead of throwing.
     */
    fun showAd(adFormatType: GarsavanAdFormatType, activity: Activity, adUnitId: String? = null): Flow<ShowEvent> {
        val targetAd = when(adFormatType) {
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            GarsavanAdFormatType.INTER -> {
                if(adUnitId == null) {
                    interstitialInstances.values
                        .filter { ad -> ad.isReady }
                        .findHighestCpmAd(adFormatType, interstitialAdUnitOrderList)
                } else {
                    interstitialInstances[adUnitId]?.takeIf { ad -> ad.isReady }
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if(adUnitId == null) {
                    val readyRewardedAds = rewardedInstances.values.filter { it.isReady }

                    // Interstitial fallback candidates also need a revenue of 0 or more; isAdReady
                    // does not check this.
                    val readyInterstitialAds = if(isRewardedToInterstitialFallbackEnabled()) {
                        interstitialInstances.values.filter { ad -> ad.isReady && ad.revenue >= 0 }
                    } else {
                        emptyList()
                    }

                    (readyRewardedAds + readyInterstitialAds).findHighestCpmAd(adFormatType, rewardedAdUnitOrderList)
                } else {
                    rewardedInstances[adUnitId]?.takeIf { it.isReady }
                }
            }
        }

        return targetAd?.showAd(activity) ?: run {
            val errorMessage = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, errorMessage)
            flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), errorMessage))
        }
    }

    /**
     * Ranks candidates for loadAd and showAd. An empty list gives null.
     */
    private fun List<ApplovinAd>.findHighestCpmAd(adFormatType: GarsavanAdFormatType, fallbackOrderList: List<String>): ApplovinAd? {
        // if any network reports unknown revenue, pick by the fallback order, otherwise pick the highest revenue
        val unknownRevenueAds = filter { adInstance -> adInstance.revenue <= 0 }
        // One ad with revenue 0 or less switches the whole list to order ranking. With order [A,
        // B], ready A (revenue 0) and B (revenue 0.01), A wins at index 0.
        if(unknownRevenueAds.isNotEmpty()) {
            unknownRevenueAds.forEach {
                GarsavanLogger.info(TAG, "Network ${it.networkName} with adUnitId ${it.adUnitId} has no revenue info. Revenue: ${it.revenue}")
            }
            // Ids missing from the order get Int.MAX_VALUE, and minByOrNull keeps the first of
            // equal ranks, so list order breaks ties.
            return minByOrNull { adInstance ->
                val index = fallbackOrderList.indexOf(adInstance.adUnitId)
                if(index != -1) {
                    index
                } else {
                    Int.MAX_VALUE
                }
            }
        }

        // Reached only when every revenue is above 0; equal maxima resolve to the earliest in the
        // list.
        val ad = maxByOrNull { it.revenue }

        // This branch only logs that a rewarded request chose an interstitial. It returns the same
        // ad as the line below.
        if(ad != null && adFormatType == GarsavanAdFormatType.REWARD && ad is ApplovinInterstitialAd) {
            GarsavanLogger.info(TAG, "Find Highest CPM was called from $adFormatType but returning $ad instead, as it has higher CPM")
            return ad
        }

        return ad
    }

    /**
     * Fire-and-forget: it returns the launched Job at once. The ad's properties are read inside
     * the coroutine, so the values sent are those present when it runs, not when it was called.
     */
    fun trackAdSequentialCall(ad: GarsavanAdInternal, placementFormat: GarsavanAdFormatType, isFilled: Boolean, loadFailMessage: String? = null) = scope.launch {
        eventsRepository.trackSequentialCall(
            requestId = ad.requestId,
            placementTag = ad.placementTag,
            adFormat = ad.adFormat,
            adSource = ad.networkName,
            cpmFloorAdUnitId = ad.adUnitId,
            isFilled = isFilled,
            unfilledReason = loadFailMessage,
            winningBidValue = ad.revenue,
            creativeId = ad.creativeId,
            isExternal = false,
            latencyMillis = ad.latency,
            placementFormat = placementFormat.name
        )
    }
}
