/*
 * Builds config requests from the app id, SDK version, time zone and locale, sends them through
 * the API client, and keeps state taken from the ads configuration. initializeGarsavan sends an
 * interstitial request with an empty location and, on success, fetches the ads configuration,
 * which updates the fallback flag and adFormats. fetchAdUnitIds asks for one format using the
 * current country code and turns an empty unit list into a failure. The flag and adFormats change
 * only on a successful configuration fetch; failed fetches leave them as they were.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.Ads
import com.garsavan.ads.backend.model.AdsConfigurationRequest
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.backend.model.AppStoreType
import com.garsavan.ads.backend.model.ApplovinAd
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.DeviceInfo
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone

internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
) : ConfigRepository {
    /**
     * The country code is left empty here and the request id is fixed to "init".
     */
    override suspend fun initializeGarsavan(): Result<AdUnitsResponse> {
        val configRequest =
            createRequest(
                adFormatType = GarsavanAdFormatType.INTER,
                countryCode = "",
                requestId = "init",
            )
        val result = configApiClient.sendRequest(configRequest)
        return if (result.isFailure) {
            // The non-null assertion holds because a failed Result always carries its exception.
            Result.failure(result.exceptionOrNull()!!)
        } else {
            val response = result.getOrThrow()
            // Its result is ignored, so a failed configuration fetch still lets initialization
            // succeed; it is awaited only for its side effects on the flag and adFormats.
            getAdsConfiguration() // Fetch ads configuration after initialization
            Result.success(response.adunitsApplovin)
        }
    }

    /**
     * Calls countryCodeProvider on every fetch, so each request carries the current location.
     */
    override suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String,
    ): Result<List<AdUnit>> {
        val configRequest =
            createRequest(
                adFormatType = adFormatType,
                countryCode = countryCodeProvider(),
                requestId = requestId,
            )
        val result = configApiClient.sendRequest(configRequest)
        // A failed call passes through unchanged; only a successful response is checked for units.
        return result
            .map {
                it.adunitsApplovin.adUnits.ifEmpty {
                    // Because map is inline, this return leaves fetchAdUnitIds itself, so an empty
                    // list becomes a failure instead of an empty success.
                    return Result.failure(Exception("Ads backend did *not* return AdUnitIds"))
                }
            }
    }

    /**
     * Starts false and keeps its last value when the response has no adsConfiguration or
     * featureFlags.
     */
    override var REWARDED_INTERSTITIAL_FALLBACK_ENABLED: Boolean = false

    /**
     * Also callable on its own; the same request fields as createRequest are sent, without the ads
     * part.
     */
    override suspend fun getAdsConfiguration(): Result<AdsConfigurationResponse> {
        val request =
            AdsConfigurationRequest(
                applicationId = userId,
                deviceInfo =
                    DeviceInfo(
                        storeType = AppStoreType.GooglePlayStore,
                        deviceTimezone = timeZone.id,
                        deviceLang = locale.toLanguageTag(),
                        garsavanSdkVersion = version,
                    ),
            )
        val result = configApiClient.fetchAdsConfiguration(request)
        if (result.isSuccess) {
            val response = result.getOrThrow()
            val featureFlags = response.adsConfiguration?.featureFlags
            featureFlags?.let {
                REWARDED_INTERSTITIAL_FALLBACK_ENABLED = it.rewardedInterstitialFallbackEnabled
            }
            // Unlike the flag, this is overwritten with null when adsConfiguration is missing from
            // a successful response.
            adFormats = response.adsConfiguration?.adFormats
            GarsavanLogger.info(TAG, "Fetched ads configuration: $response")
        } else {
            val error = result.exceptionOrNull()
            GarsavanLogger.error(TAG, "Failed to fetch ads configuration: ${error?.message}")
        }
        return result
    }

    /**
     * Written only by getAdsConfiguration; it stays null until a successful configuration fetch.
     */
    override var adFormats: AdFormats? = null
        private set

    /**
     * Example: INTER with country "" and id "init" yields an ApplovinAd with adType "INTER",
     * location "", platform "android", requestId "init".
     */
    private fun createRequest(
        adFormatType: GarsavanAdFormatType,
        countryCode: String,
        requestId: String,
    ) = ConfigRequest(
        applicationId = userId,
        deviceInfo =
            DeviceInfo(
                storeType = AppStoreType.GooglePlayStore,
                deviceTimezone = timeZone.id,
                deviceLang = locale.toLanguageTag(),
                garsavanSdkVersion = version,
            ),
        ads =
            Ads(
                ApplovinAd(
                    adType = adFormatType.name,
                    location = countryCode,
                    platform = "android",
                    requestId = requestId,
                ),
            ),
    )

    private fun getDebugAdUnits(adFormatType: GarsavanAdFormatType): List<AdUnit> {
        val debugAdUnits =
            when (adFormatType) {
                GarsavanAdFormatType.INTER ->
                    listOf(
                        AdUnit(adUnitId = "YOUR_INTER_AD_UNIT_ID_1", floorPrice = 120L),
                        AdUnit(adUnitId = "YOUR_INTER_AD_UNIT_ID_2", floorPrice = 120L),
                    )

                GarsavanAdFormatType.REWARD ->
                    listOf(
                        AdUnit(adUnitId = "YOUR_REWARD_AD_UNIT_ID_1", floorPrice = 120L),
                        AdUnit(adUnitId = "YOUR_REWARD_AD_UNIT_ID_2", floorPrice = 120L),
                    )

                GarsavanAdFormatType.BANNER ->
                    listOf(
                        AdUnit(adUnitId = "YOUR_BANNER_AD_UNIT_ID", floorPrice = 120L),
                    )

                GarsavanAdFormatType.MREC -> TODO()
            }
        GarsavanLogger.warn(TAG, "Using DEBUG ad units")
        return debugAdUnits
    }

    companion object {
        private const val TAG = "ConfigRepository"
    }
}
