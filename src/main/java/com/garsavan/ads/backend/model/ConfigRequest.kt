/*
 * Serializable request bodies for the config endpoints, with the device details sent alongside
 * them.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigRequest(val applicationId: String, val deviceInfo: DeviceInfo, val ads: Ads)

@Serializable
data class AdsConfigurationRequest(val applicationId: String, val deviceInfo: DeviceInfo)

@Serializable
data class DeviceInfo(
    val storeType: AppStoreType,
    val deviceTimezone: String,
    val deviceLang: String,
    val garsavanSdkVersion: String,
)

/**
 * Only the Google Play store is defined, so storeType can take no other value.
 */
@Serializable
enum class AppStoreType {
    GooglePlayStore,
}

/**
 * adType is a GarsavanAdFormatType name; location is the country code.
 */
@Serializable
data class ApplovinAd(val adType: String, val location: String, val platform: String, val requestId: String)
