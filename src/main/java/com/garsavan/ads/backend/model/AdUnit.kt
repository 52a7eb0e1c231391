package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * floorPrice is the unit's CPM floor; a load of the unit gives up after timeoutSecs.
 */
@Serializable
data class AdUnit(val adUnitId: String, val floorPrice: Long, val timeoutSecs: Long = 30)
