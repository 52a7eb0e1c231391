/*
 * Loads one fullscreen ad per call to load. It fetches the ad unit IDs for this loader's format,
 * passes them to the adapter, and turns the outcome into a LoadEvent. Both steps share one
 * generated request id.
 */
package com.garsavan.ads.service

import android.content.Context
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.LoadEvent
import com.garsavan.ads.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.util.GarsavanLogger

/**
 * adFormatType is fixed per instance and chooses which ad unit IDs are fetched; placementFormat
 * changes per call and is only passed on to the adapter.
 */
internal class AdLoader(
    private val configRepository: ConfigRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val requestIdGenerator: RequestIdGenerator,
) {

    private var _requestId: String = ""

    internal companion object {
        private const val TAG = "AdLoader"
    }

    suspend fun load(context: Context, placementFormat: GarsavanAdFormatType): LoadEvent {
        // Each call makes a fresh id and also stores it as the latest request id.
        val requestId = requestIdGenerator().also { _requestId = it }

        val adUnitIds = configRepository.fetchAdUnitIds(adFormatType, requestId)
        // The onFailure lambda returns from load itself, so getOrThrow below runs only on a
        // success result and cannot throw.
        adUnitIds.fold(
            onSuccess = {
                GarsavanLogger.info(TAG, "AdUnitIds to be used for fetching ${adFormatType} ${it}")
            },
            onFailure = {
                return LoadEvent.Error(requestId, it.message ?: "Unknown error")
            })

        // An adapter failure becomes NoFill without the request id, whereas a config failure
        // becomes Error with it; a null message becomes "Unknown error".
        return fullscreenAdapter.loadAd(adFormatType, placementFormat, context, adUnitIds.getOrThrow(), requestId)
            .fold(
                onSuccess = {
                    LoadEvent.Success(internalToGarsavanAd(it))
                },
                onFailure = {
                    LoadEvent.NoFill(it.message ?: "Unknown error")
                })
    }

    private fun internalToGarsavanAd(adInternal: GarsavanAdInternal) = GarsavanAd.createGarsavanAd(
        adUnitId = adInternal.adUnitId,
        revenue = adInternal.revenue,
        network = adInternal.networkName,
        placementTag = adInternal.placementTag,
        adFormat = adInternal.adFormat,
        creativeId = adInternal.creativeId,
        latency = adInternal.latency,
    )
}
