/*
 * Top-level JSON wrapper that reads the ads configuration under either the camelCase or the
 * snake_case key.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class AdsConfigurationResponse(
    @JsonNames("adsConfiguration", "ads_configuration")
    val adsConfiguration: AdsConfiguration? = null
) {
    override fun toString(): String {
        // Interpolated configuration lines have no leading pipe, so trimMargin keeps their own
        // indentation.
        return """
        |AdsConfigurationResponse:
        |  adsConfiguration: ${adsConfiguration?.toString() ?: "null"}
        """.trimMargin()
    }
}
