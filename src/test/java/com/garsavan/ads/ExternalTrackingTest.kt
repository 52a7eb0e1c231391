/*
 * Tests of GarsavanAdsExternalTracker, which reports ads loaded outside the SDK: load attempts,
 * results and revenue become backend events that share the attempt's request id; calls made before
 * initialize only log; and ApplovinIlrd turns AppLovin revenue into revenue events.
 */
package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.applovin.ApplovinIlrd
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class ExternalTrackingTest : SdkTestBase() {
    /**
     * Including the user id makes the unit name unique to this test's user.
     */
    private val unit = "external-$userId"
    /**
     * Revenue 0.004 and latency 250; the test expects these values back as strings in the events.
     */
    private val ad = GarsavanAd.createGarsavanAd(unit, 0.004, "ExtNet", "menu", "INTER", "creative-1", 250)

    @Test
    fun externalLoadsAndRevenueAreTrackedUnderTheAttemptsRequestId() {
        initialize()
        GarsavanAdsExternalTracker.notifyAdLoadAttempt(unit)
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad)
        // A load success after an attempt yields a filled, external bid-floor event that carries
        // the ad's fields.
        val success = awaitEvents("applovinBidFloor").single()
        assertEquals(
            listOf(unit, "true", "true", "ExtNet", "menu", "0.004", "creative-1", "250"),
            listOf("cpmFloorAdUnitId", "isFilled", "isExternal", "adSource", "placementTag", "winningBidValue", "creativeId", "latencyMillis")
                .map { success.string(it) }
        )
        GarsavanAdsExternalTracker.notifyAdLoadFailed(unit, "Timed out")
        // The failure is the second bid-floor event, unfilled and carrying the given reason.
        val failure = awaitEvents("applovinBidFloor", 2).last()
        assertEquals(listOf("false", "Timed out"), listOf(failure.string("isFilled"), failure.string("unfilledReason")))
        GarsavanAdsExternalTracker.notifyAdRevenue(ad)
        val revenue = awaitEvents("estimatedAdRevenue").single()
        assertEquals("0.004", revenue.string("totalAmount"))

        // All three events share one request id, and it is a real id rather than the placeholder
        // used when no attempt was made.
        val requestIds = listOf(success, failure, revenue).map { it.string("requestId") }.toSet()
        assertEquals(1, requestIds.size)
        assertNotEquals(MISSING_REQUEST_ID, requestIds.single())
    }

    @Test
    fun noAttemptAndBeforeInitialize() {
        // Called from a thread without a Looper, with a log listener registered.
        val heard = CopyOnWriteArrayList<String>()
        val listener = object : GarsavanLogger.LoggerListener {
            override fun onLog(tag: String, msg: String) { heard += msg }
        }
        GarsavanLogger.addListener(listener)
        GarsavanLogger.enableLogs = true
        // join waits for the thread, so the logcat entry exists when it is checked; the listener
        // is still polled, because its message may arrive later.
        thread { GarsavanAdsExternalTracker.notifyAdRevenue(ad) }.join()
        GarsavanLogger.enableLogs = false
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("notifyAdRevenue was called prior to initialization") })
        waitUntil("the listener") { heard.any { it.contains("notifyAdRevenue was called prior to initialization") } }
        GarsavanLogger.removeListener(listener)

        initialize()
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad)
        // Without notifyAdLoadAttempt, the success carries the placeholder request id.
        assertEquals(MISSING_REQUEST_ID, awaitEvents("applovinBidFloor").single().string("requestId"))
        // The revenue sent before initialize never reached the backend.
        assertFalse(Backend.lines.any { it.contains("estimatedAdRevenue") && it.contains(unit) })
    }

    @Test
    @Suppress("DEPRECATION")
    fun applovinRevenueMessagesBecomeRevenueEvents() {
        initialize()
        // Unconfined starts the subscription's work on the calling thread; the scope is cancelled
        // once both revenues are seen.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        ApplovinIlrd(
            scope, SdkServiceLocator.eventsRepository, ApplovinVersionParser(AppLovinSdk.VERSION), SdkServiceLocator.requestIdGenerator
        ).subscribe(RuntimeEnvironment.getApplication())
        val activity = activity()
        // One rewarded and one interstitial ad are loaded, shown and closed, so AppLovin reports a
        // revenue for each.
        for ((load, show) in listOf(
            GarsavanAds::loadRewarded to GarsavanAds::showRewarded,
            GarsavanAds::loadInterstitial to GarsavanAds::showInterstitial,
        )) {
            load(load)
            showAndClose(show, activity)
        }
        // Forwarded revenue events are the ones without a creative id.
        waitUntil("both forwarded revenues") { events("estimatedAdRevenue").count { it.string("creativeId") == null } == 2 }
        scope.cancel()
        val forwarded = events("estimatedAdRevenue").filter { it.string("creativeId") == null }
        // Exactly one forwarded revenue per format, each with an amount and an ad source.
        assertEquals(setOf("REWARD", "INTER"), forwarded.map { it.string("adFormat") }.toSet())
        assertTrue(forwarded.all { it.string("totalAmount") != null && it.string("adSource") != null })
    }

    private companion object {
        /**
         * The requestId reported when no load attempt was notified for the unit.
         */
        const val MISSING_REQUEST_ID = "Missing request id. Was `notifyAdLoadAttempt` called?"
    }
}
