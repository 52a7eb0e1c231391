/*
 * Forwards ad revenue messages from the AppLovin communicator to the events repository. subscribe
 * registers one subscriber object for the "max_revenue_events" topic. Each message then launches a
 * coroutine in the injected scope, which reads the bundle fields and calls trackAdRevenue with a
 * newly generated request id.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Deprecated("Superseded by custom API call. [GarsavanAdsExternalTracker.notifyAdShowSuccess]")
class ApplovinIlrd(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val versionParser: ApplovinVersionParser,
    private val requestIdGenerator: RequestIdGenerator,
) {

    @Synchronized
    fun subscribe(context: Context) {
        // The context is passed to getInstance only when the parser reports a version below 13.2.
        val instance = if (versionParser.isVersionAtLeast(13, 2)) {
            AppLovinCommunicator.getInstance()
        } else {
            AppLovinCommunicator.getInstance(context)
        }

        instance.subscribe(callback, MAX_REVENUE_EVENTS)
    }

    private suspend fun sendRevenueEvent(data: Bundle): Result<Boolean> {
        // Bundle.getDouble yields 0.0 when "revenue" is missing, and missing strings become empty
        // through orEmpty.
        val revenue = data.getDouble("revenue")
        val networkName = data.getString("network_name").orEmpty()
        val adId = data.getString("max_ad_unit_id").orEmpty()
        // A format starting with "REWARDED", in any case, is reported as "REWARD", so
        // "REWARDED_INTERSTITIAL" becomes "REWARD". Other formats pass through unchanged, and a
        // missing one becomes empty.
        val adType = data.getString("ad_format")?.run {
            when {
                startsWith(prefix = "REWARDED", ignoreCase = true) -> "REWARD"
                else -> this
            }
        }.orEmpty()

        val requestId = requestIdGenerator()
        return eventsRepository.trackAdRevenue(
            requestId,
            null,
            adId,
            adType,
            networkName,
            revenue,
            null,
            false,
            adType,
        )
    }

    private val callback = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId() = "Garsavan"

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // The bundle is read on the callback thread, and no coroutine is started once the
            // scope is no longer active.
            if (scope.isActive) {
                val data = message.messageData
                scope.launch {
                    sendRevenueEvent(data)
                }
            }
        }
    }

    companion object {

        private const val TAG = "ApplovinIlrd"

        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
    }
}
