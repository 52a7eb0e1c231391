/*
 * Decodes a config payload whose one required field comes from the JSON key adunits_applovin, so
 * decoding fails when that key is missing.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigResponse(
    @SerialName("adunits_applovin") val adunitsApplovin: AdUnitsResponse,
)
