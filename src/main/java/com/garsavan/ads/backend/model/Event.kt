/*
 * Holds one ad-related event as a kotlinx.serialization record: four identifiers, a timestamp and
 * a user are required, while request, placement, fill, bid, revenue, latency and readiness details
 * are optional and default to null. Its only logic is a readable text form for logs.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * eventType, eventId, appId, garsavanUnitySdk, eventTime and userId have no defaults, so every
 * construction must supply them. placementFormat is nullable but also has no default, so callers
 * must pass it even when it is null.
 */
@Serializable
data class Event(
    val eventType: String,
    val eventId: String,
    val appId: String,
    val garsavanUnitySdk: String,
    val customPayload: String? = null,
    val requestId: String? = null,
    val placementTag: String? = null,
    val sessionId: String? = null,
    val cpmFloorAdUnitId: String? = null,
    val adFormat: String? = null,
    val adSource: String? = null,
    val isFilled: Boolean? = null,
    val unfilledReason: String? = null,
    val winningBidValue: Double? = null,
    val eventTime: Long,
    val userId: String,
    val totalAmount: Double? = null,
    val currencyCode: String? = null,
    val creativeId: String? = null,
    val isExternal: Boolean? = null,
    val latencyMillis: Long? = null,
    val message: String? = null,
    val isAdReady: Boolean? = null,
    val placementFormat: String?
) {
    /**
     * Replaces the data class's generated toString, listing all 24 properties in declaration
     * order, with null ones shown as the text null.
     */
    override fun toString(): String {
        // trimMargin drops the blank first line and the whitespace-only last line, then cuts each
        // line up to its pipe, so output begins with four spaces and a brace; values are unquoted,
        // so the result is not JSON.
        return """
        |    {
        |      eventType: $eventType,
        |      eventId: $eventId,
        |      appId: $appId,
        |      garsavanUnitySdk: $garsavanUnitySdk,
        |      customPayload: $customPayload,
        |      requestId: $requestId,
        |      placementTag: $placementTag,
        |      sessionId: $sessionId,
        |      cpmFloorAdUnitId: $cpmFloorAdUnitId,
        |      adFormat: $adFormat,
        |      adSource: $adSource,
        |      isFilled: $isFilled,
        |      unfilledReason: $unfilledReason,
        |      winningBidValue: $winningBidValue,
        |      eventTime: $eventTime,
        |      userId: $userId,
        |      totalAmount: $totalAmount,
        |      currencyCode: $currencyCode,
        |      creativeId: $creativeId,
        |      isExternal: $isExternal,
        |      latencyMillis: $latencyMillis,
        |      message: $message,
        |      isAdReady: $isAdReady,
        |      placementFormat: $placementFormat
        |    }
        """.trimMargin()
    }
}
