/*
 * The source of backend config: the initialize call, ad units per format and request, the ads
 * configuration, and cached format settings.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.AdsConfigurationResponse

internal interface ConfigRepository {
    suspend fun initializeGarsavan(): Result<AdUnitsResponse>

    suspend fun fetchAdUnitIds(adFormatType: GarsavanAdFormatType, requestId: String): Result<List<AdUnit>>

    /**
     * Whether a rewarded load may fall back to an interstitial unit.
     */
    val REWARDED_INTERSTITIAL_FALLBACK_ENABLED: Boolean

    suspend fun getAdsConfiguration(): Result<AdsConfigurationResponse>

    val adFormats: AdFormats?
}
