/*
 * Serializable ad limit pairing a unit with an optional amount and limit, which stay null when
 * omitted.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdLimit(val unit: TimeUnit, val amount: Int? = null, val limit: Int? = null) {
    override fun toString(): String = "{unit: $unit, amount: $amount, limit: $limit}"
}
