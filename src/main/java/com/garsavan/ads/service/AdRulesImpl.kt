/*
 * Decides whether a rewarded or interstitial ad may be shown now. logAdShown inserts each
 * timestamp at index 0, so both logs stay newest first. canShowAd checks these logs against the
 * config's enabled flag, its first-show delay counted from construction, and its time-window
 * limits.
 */
package com.garsavan.ads.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.model.TimeUnit
import com.garsavan.ads.repository.ConfigRepository

internal class AdRulesImpl(private val configRepository: ConfigRepository, private val timeProvider: TimeProvider) :
    AdRules {

    /**
     * Timestamps in milliseconds; entries are only ever added, never removed.
     */
    private val rewardedAdsTimeLog: MutableList<Long> = mutableListOf()
    private val interstitialAdsTimeLog: MutableList<Long> = mutableListOf()
    private val startTime: Long = timeProvider.currentTimeMillis()

    override fun logAdShown(adFormat: GarsavanAdFormatType) {
        val now = timeProvider.currentTimeMillis()
        when (adFormat) {
            GarsavanAdFormatType.REWARD -> {
                rewardedAdsTimeLog.add(0, now)
            }

            GarsavanAdFormatType.INTER -> {
                interstitialAdsTimeLog.add(0, now)
            }

            else -> {
                // Do nothing
            }
        }
    }

    override fun canShowAd(adFormat: GarsavanAdFormatType): Boolean {
        val adFormats = configRepository.adFormats
        // Until config is available, every format is allowed.
        if (adFormats == null) {
            return true
        }
        val adsTimeLog = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
            else -> null
        }
        val adFormatConfig = when (adFormat) {
            GarsavanAdFormatType.REWARD -> adFormats.rewarded
            GarsavanAdFormatType.INTER -> adFormats.interstitial
            else -> null
        }
        // Formats other than REWARD and INTER have no config here, so they are refused once config
        // exists.
        if (adFormatConfig == null) {
            return false
        }
        if (!adFormatConfig.enabled) {
            // Ad format is not enabled
            return false
        }
        // Integer division truncates, so at 4,999 ms the running time is 4 s and a firstShowDelay
        // of 5 is not yet met.
        val currentAppRunningDurationInSeconds = ((timeProvider.currentTimeMillis() - startTime) / 1000)
        if (currentAppRunningDurationInSeconds < adFormatConfig.firstShowDelay) {
            // first show delay not passed
            return false
        }
        if (adsTimeLog == null) {
            return false
        }
        val currentTimeMillis = timeProvider.currentTimeMillis()
        return adFormatConfig.limits.all { adLimit ->
            if (adLimit.amount == null) {
                return@all true
            }
            if (adLimit.limit == null) {
                return@all true
            }
            val unitMultiplier = when (adLimit.unit) {
                TimeUnit.HOUR -> 60 * 60
                TimeUnit.SECOND -> 1
                TimeUnit.MINUTE -> 60
            }
            val unitSpecificAmount = adLimit.amount * unitMultiplier

            val unitAmountInMillis = unitSpecificAmount * 1000L
            // takeWhile relies on newest-first order and stops at the first entry outside the
            // window. Example: a limit of 3 per 10 minutes gives a 600,000 ms window; with shows
            // 1, 4 and 9 minutes ago, adsCount is 3, and 3 < 3 refuses the ad.
            val adsCount = adsTimeLog.takeWhile {
                val elapsedTime = (currentTimeMillis - it)
                elapsedTime <= unitAmountInMillis
            }.count()
            // The limit is only hit once at least one ad falls inside the time window
            adsCount == 0 || adsCount < adLimit.limit
        }

    }
}
