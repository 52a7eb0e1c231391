/*
 * Turns SDK initialization and ad lifecycle moments into analytics Event records and passes each
 * one to EventsApiClient.queueEvent. The caller gets back that client's Result as is. Each public
 * track method maps its arguments onto named parameters of the private createEvent. createEvent
 * adds the per-instance values (appId, userId, version) plus a fresh id and timestamp. The class
 * only reads its constructor values and changes no state, so the track methods have no required
 * call order.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.service.TimeProvider
import java.util.UUID

/**
 * Repository for events-related operations.
 * Handles tracking of analytics events via the events API client.
 */
class EventsRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String
) {

    /**
     * Apart from the shared fields that createEvent always sets, this event carries only its type;
     * every ad-specific field is left null.
     */
    suspend fun trackSdkInitializeAttempt(): Result<Boolean> {
        val event = createEvent(
            eventType = "sdkInitializeAttempt",
            requestId = "" // No request ID for initialization attempts
        )
        return queueEvent(event)
    }

    /**
     * This is the only shown tracker that fills Event.message, so the failure text is recorded
     * there and nowhere else.
     */
    suspend fun trackSdkInitializeFailed(message: String): Result<Boolean> {
        val event = createEvent(
            eventType = "sdkInitializeFailed",
            message = message,
            requestId = "" // No request ID for initialization failed
        )
        return queueEvent(event)
    }

    /**
     * This is the only shown tracker that passes winningBidValue, latencyMillis and an explicit
     * isFilled flag. A fill and a no-fill both produce an event, and unfilledReason holds the
     * cause when isFilled is false.
     */
    suspend fun trackSequentialCall(
        requestId: String,
        placementTag: String?,
        adFormat: String,
        adSource: String?,
        cpmFloorAdUnitId: String,
        isFilled: Boolean,
        unfilledReason: String?,
        winningBidValue: Double?,
        creativeId: String?,
        isExternal: Boolean,
        latencyMillis: Long?,
        placementFormat: String?
    ): Result<Boolean> {
        // The event type string recorded here does not match the method name, so anything
        // filtering events by type must use this literal.
        val event = createEvent(
            eventType = "applovinBidFloor",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            creativeId = creativeId,
            isExternal = isExternal,
            latencyMillis = latencyMillis,
            placementFormat = placementFormat
        )

        return queueEvent(event)
    }

    suspend fun trackAdShowFailed(
        requestId: String,
        adFormat: String,
        source: String?,
        creativeId: String?,
        isExternal: Boolean,
        errorMsg: String?,
        cpmFloorAdUnitId: String?
    ): Result<Boolean> {
        // The show error text is stored in unfilledReason, the same field fill results use.
        // isFilled stays null, which tells these events apart from ones whose unfilledReason comes
        // from a no-fill.
        val event = createEvent(
            eventType = "adShowFailed",
            requestId = requestId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isExternal = isExternal,
            unfilledReason = errorMsg,
            cpmFloorAdUnitId = cpmFloorAdUnitId
        )

        return queueEvent(event)
    }

    suspend fun trackAdClicked(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String?,
        adFormat: String?,
        source: String?,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        // This builds the same set of fields as trackAdHidden; only the eventType string differs.
        val event = createEvent(
            eventType = "adClicked",
            requestId = requestId,
            adFormat = adFormat,
            adSource = source,
            placementTag = placementTag,
            creativeId = creativeId,
            isExternal = isExternal,
            cpmFloorAdUnitId = cpmFloorAdUnitId
        )

        return queueEvent(event)
    }

    suspend fun trackAdHidden(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String?,
        adFormat: String?,
        source: String?,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        val event = createEvent(
            eventType = "adHidden",
            requestId = requestId,
            adFormat = adFormat,
            adSource = source,
            placementTag = placementTag,
            creativeId = creativeId,
            isExternal = isExternal,
            cpmFloorAdUnitId = cpmFloorAdUnitId
        )

        return queueEvent(event)
    }

    suspend fun trackAdRevenue(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String?,
        adFormat: String?,
        source: String?,
        totalAmount: Double?,
        creativeId: String?,
        isExternal: Boolean,
        placementFormat: String?
    ): Result<Boolean> {
        // totalAmount is the only monetary value passed by any shown tracker. createEvent labels
        // every event with currency "USD", so the amount is recorded under that code.
        val event = createEvent(
            eventType = "estimatedAdRevenue",
            requestId = requestId,
            adFormat = adFormat,
            adSource = source,
            placementTag = placementTag,
            totalAmount = totalAmount,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            creativeId = creativeId,
            isExternal = isExternal,
            placementFormat = placementFormat
        )

        return queueEvent(event)
    }

    /**
     * Every optional field defaults to null, so each tracker sets only what applies to it. The
     * shown callers never pass sessionId, customPayload or isAdReady, so those fields stay null in
     * all events built here.
     */
    private fun createEvent(
        eventType: String,
        requestId: String,
        placementTag: String? = null,
        sessionId: String? = null,
        cpmFloorAdUnitId: String? = null,
        adFormat: String? = null,
        adSource: String? = null,
        isFilled: Boolean? = null,
        unfilledReason: String? = null,
        winningBidValue: Double? = null,
        totalAmount: Double? = null,
        customPayload: String? = null,
        creativeId: String? = null,
        isExternal: Boolean? = null,
        latencyMillis: Long? = null,
        message: String? = null,
        isAdReady: Boolean? = null,
        placementFormat: String? = null

    ): Event {
        // A new random id is made on every call, so two calls with identical arguments still yield
        // distinct eventIds.
        val eventId = UUID.randomUUID().toString()
        // The timestamp is taken when the event is built, before it is handed to the client, so it
        // marks when tracking was requested.
        val eventTimestamp = timeProvider.currentTimeMillis()

        // The SDK version goes into garsavanUnitySdk. currencyCode is fixed to "USD" for every
        // event type, including ones with no amount.
        return Event(
            eventType = eventType,
            eventId = eventId,
            appId = appId,
            garsavanUnitySdk = version,
            customPayload = customPayload,
            requestId = requestId,
            placementTag = placementTag,
            sessionId = sessionId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            eventTime = eventTimestamp,
            userId = userId,
            totalAmount = totalAmount,
            currencyCode = "USD",
            creativeId = creativeId,
            isExternal = isExternal,
            latencyMillis = latencyMillis,
            message = message,
            isAdReady = isAdReady,
            placementFormat = placementFormat
        )
    }

    /**
     * The client's Result is returned unwrapped and nothing is caught here. Any success value or
     * failure it reports reaches the caller of the track method unchanged.
     */
    private suspend fun queueEvent(event: Event): Result<Boolean> {
        return eventsApiClient.queueEvent(event)
    }
}
