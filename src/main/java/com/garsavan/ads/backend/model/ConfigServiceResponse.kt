/*
 * Lenient counterpart of ConfigResponse: adunits_applovin defaults to null, so a payload without
 * that key still decodes.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigServiceResponse(
    @SerialName("adunits_applovin") val adunitsApplovin: AdUnitsResponse? = null,
)
