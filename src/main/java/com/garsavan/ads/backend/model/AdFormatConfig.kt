/*
 * Holds a serializable ad format's enabled flag, first-show delay and limit list, and renders them
 * as an indented brace block in toString.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdFormatConfig(
    val enabled: Boolean = true,
    val firstShowDelay: Int = 0,
    val limits: List<AdLimit> = emptyList(),
) {
    override fun toString(): String {
        // An empty limits list renders as [].
        val limitsStr = limits.joinToString(", ") { it.toString() }
        // trimMargin removes everything up to each leading '|', keeping the spaces after it as
        // indentation.
        return """
        |      {
        |        enabled: $enabled,
        |        firstShowDelay: $firstShowDelay,
        |        limits: [$limitsStr]
        |      }
        """.trimMargin()
    }
}
