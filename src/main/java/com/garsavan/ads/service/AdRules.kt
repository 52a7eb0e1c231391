/*
 * Shows logged through logAdShown feed the counts that canShowAd checks for each format.
 */
package com.garsavan.ads.service

import com.garsavan.ads.GarsavanAdFormatType

/**
 * The backend's rules for showing each fullscreen format, counted from the shows logged here.
 */
internal interface AdRules {
    fun logAdShown(adFormat: GarsavanAdFormatType)

    fun canShowAd(adFormat: GarsavanAdFormatType): Boolean
}
