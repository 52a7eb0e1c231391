/*
 * Reports load attempts, successes, failures and revenue for ads served outside the SDK's own
 * mediation flow. Each public call launches a coroutine on a process-wide scope and does nothing
 * but log a warning until the SDK's initialization state is set. notifyAdLoadAttempt makes a
 * request id and stores it per ad unit. The other calls look that id up, so an attempt for an ad
 * unit should come first. They then send an event to the events repository marked as external.
 */
package com.garsavan.ads

import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * External ad tracker for tracking ads served outside of the Garsavan SDK mediation flow.
 */
object GarsavanAdsExternalTracker {

    private const val TAG = "GarsavanAdsExternalTracker"
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    private val requestIdGenerator = SdkServiceLocator.requestIdGenerator
    /**
     * Synchronized because the public calls may arrive from any thread. Each ad unit holds one
     * request id, and nothing here removes entries.
     */
    private val externalRequestIdMap = Collections.synchronizedMap(mutableMapOf<String, String>())

    @JvmStatic
    fun notifyAdLoadAttempt(adUnitId: String) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadAttempt")) return@launch
            val requestId = requestIdGenerator()
            // A repeat attempt for the same ad unit replaces its id. For example, attempts giving
            // "a" then "b" leave later success, failure and revenue events tagged "b".
            externalRequestIdMap[adUnitId] = requestId
            GarsavanLogger.info(TAG, "Started tracking external ad: $adUnitId, requestId: $requestId")
        }
    }

    @JvmStatic
    fun notifyAdLoadSuccess(ad: GarsavanAd) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadSuccess")) return@launch

            val requestId = getRequestIdForAdUnit(ad.adUnitId)

            SdkServiceLocator.eventsRepository.trackSequentialCall(
                requestId = requestId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = true,
                unfilledReason = null,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isExternal = true,
                latencyMillis = ad.latency,
                placementFormat = ad.adFormat,
            )
            GarsavanLogger.info(TAG, "Tracked external ad load success: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId}")
        }
    }

    @JvmStatic
    fun notifyAdLoadFailed(adUnitId: String, message: String) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadFailed")) return@launch

            val requestId = getRequestIdForAdUnit(adUnitId)

            // Only the ad unit id and message are known on failure, so format fields are empty and
            // ad details are null.
            SdkServiceLocator.eventsRepository.trackSequentialCall(
                requestId = requestId,
                placementTag = null,
                adFormat = "",
                adSource = null,
                cpmFloorAdUnitId = adUnitId,
                isFilled = false,
                unfilledReason = message,
                winningBidValue = null,
                creativeId = null,
                isExternal = true,
                latencyMillis = null,
                placementFormat = "",
            )
            GarsavanLogger.info(TAG, "Tracked external ad load failure: $adUnitId, requestId: $requestId - $message")
        }
    }

    @JvmStatic
    fun notifyAdRevenue(ad: GarsavanAd) {
        scope.launch {
            if (!checkInitialization("notifyAdRevenue")) return@launch

            val requestId = getRequestIdForAdUnit(ad.adUnitId)

            SdkServiceLocator.eventsRepository.trackAdRevenue(
                requestId = requestId,
                placementTag = ad.placementTag,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = ad.adFormat,
                source = ad.networkName ?: "",
                totalAmount = ad.revenue,
                creativeId = ad.creativeId,
                isExternal = true,
                placementFormat = ad.adFormat,
            )
            GarsavanLogger.info(TAG, "Tracked external ad revenue: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId} - $${ad.revenue}")
        }
    }

    private fun checkInitialization(methodName: String): Boolean {
        // A null state means initialization has not happened. Calls made before then are dropped,
        // not queued for later.
        if (GarsavanAds.initializationState.value == null) {
            GarsavanLogger.warn(
                TAG,
                "$methodName was called prior to initialization. Please call [GarsavanAds.initialize] first.",
            )
            return false
        }
        return true
    }

    private fun getRequestIdForAdUnit(adUnitId: String): String {
        // With no recorded attempt, the event is still tracked, using this placeholder text as its
        // request id.
        return externalRequestIdMap[adUnitId] ?: run {
            GarsavanLogger.info(TAG, "$adUnitId is not part of the external tracking map. Please call notifyAdLoadAttempt first.")
            "Missing request id. Was `notifyAdLoadAttempt` called?"
        }
    }
}
