/*
 * Serializable wrapper whose single required field holds an ApplovinAd.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class Ads(val applovin: ApplovinAd)
