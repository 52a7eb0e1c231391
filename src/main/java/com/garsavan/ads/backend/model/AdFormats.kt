package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * A format without its config here may not be shown.
 */
@Serializable
data class AdFormats(
    val interstitial: AdFormatConfig? = null,
    val rewarded: AdFormatConfig? = null,
)
