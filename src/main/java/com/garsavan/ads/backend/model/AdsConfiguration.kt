/*
 * Serializable ads configuration with optional feature-flag and ad-format sections, each
 * defaulting to null when absent.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfiguration(
  val featureFlags: FeatureFlags? = null,
  val adFormats: AdFormats? = null
) {
  override fun toString(): String {
    // trimMargin strips each line up to its leading pipe, and absent sections print as null.
    return """
        |  {
        |    featureFlags: ${featureFlags?.toString() ?: "null"},
        |    adFormats: ${adFormats?.toString() ?: "null"}
        |  }
        """.trimMargin()
  }
}
