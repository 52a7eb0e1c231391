/*
 * Posts each tracked event to the backend's events endpoint on the IO dispatcher, authenticated by
 * the API key header.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.service.TimeProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import kotlinx.coroutines.withContext

/**
 * Delivers tracked events to the Garsavan backend.
 */
class EventsApiClient(
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider,
) : BaseApiClient() {

    private val url = "$baseEndpoint/events/v1"

    /**
     * Sends the event as a one-element EventsRequest; returns success(true), or a failure from
     * handleApiException when the post throws, including on a non-2xx status.
     */
    suspend fun queueEvent(event: Event): Result<Boolean> =
        withContext(DispatcherProvider().io) {
            try {
                // Timed only for the log line after the post.
                val startTime = timeProvider.currentTimeMillis()
                client.post(url) {
                    contentType(contentType)
                    // The header name is the one that ConfigApiClient uses.
                    header(ConfigApiClient.API_KEY_HEADER, apiKey)
                    setBody(EventsRequest(listOf(event)))
                }
                GarsavanLogger.info(TAG, "Sent ${event.eventType} in ${timeProvider.currentTimeMillis() - startTime} ms")
                Result.success(true)
            } catch (e: Exception) {
                handleApiException(e, TAG)
            }
        }

    companion object {
        private const val TAG = "EventsApiClient"
    }
}
