/*
 * The backend's answer to initialize: ad units, a GPP flag, and holdout status.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitsResponse(
    val adUnits: List<AdUnit>,
    val enableIabgppApplications: Boolean,
    val inHoldout: Boolean = false,
)
