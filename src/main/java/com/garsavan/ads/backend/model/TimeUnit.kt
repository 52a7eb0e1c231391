/*
 * Serializable units of time that the backend can use.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
enum class TimeUnit {
    SECOND,
    MINUTE,
    HOUR,
}
