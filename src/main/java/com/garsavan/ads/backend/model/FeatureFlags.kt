/*
 * Holds feature switches read from the backend; a missing field deserializes as false, and
 * toString prints an indented block for logs.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlags(
    val rewardedInterstitialFallbackEnabled: Boolean = false,
) {
    override fun toString(): String =
        """
        |    {
        |      rewardedInterstitialFallbackEnabled: $rewardedInterstitialFallbackEnabled
        |    }
        """.trimMargin()
}
