/*
 * Robolectric tests of interstitial and rewarded ads: which unit loads and which is shown, the
 * callback order of a show, failures before initialize and without fill, rewarded fallback to an
 * interstitial, ad rules that block shows, and tracked backend events. The app id passed to
 * initialize picks the backend setup that each test uses.
 */
package com.garsavan.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FullscreenAdsTest : SdkTestBase() {

    @Test
    fun interstitialLoadsTheFirstFillAndShowsTheHighestRevenue() {
        initialize()
        // The load reports whichever unit fills first, so its revenue and network are checked
        // against either unit.
        val loaded = load(GarsavanAds::loadInterstitial).ad("onAdLoadSuccess")
        val revenues = mapOf("inter-low" to (0.002 to "NetLow"), "inter-high" to (0.005 to "NetHigh"))
        assertEquals(revenues[loaded.adUnitId], loaded.revenue to loaded.networkName)
        // Both units get a filled bid-floor event under the same request id.
        val bidFloors = awaitEvents("applovinBidFloor", 2)
        assertEquals(setOf("inter-low", "inter-high"), bidFloors.map { it.string("cpmFloorAdUnitId") }.toSet())
        assertTrue(bidFloors.all { it.string("isFilled") == "true" && it.string("requestId") == bidFloors[0].string("requestId") })
        assertTrue(GarsavanAds.isInterstitialReady())

        val activity = activity()
        val shown = Recorder()
        // The show picks the loaded ad with the higher revenue, 0.005 over 0.002.
        GarsavanAds.showInterstitial(activity, shown)
        waitUntil("the show") { "onAdRevenuePaid" in shown.names }
        assertEquals("inter-high", shown.ad("onAdShowSuccess").adUnitId)
        assertEquals(0.005, shown.ad("onAdRevenuePaid").revenue, 0.0)
        // Clicks target the text of the shown ad and then its close button.
        click(activity, "MAX ad inter-high")
        click(activity, "Close")
        waitUntil("the close") { "onAdHidden" in shown.names }
        assertEquals(listOf("onAdShowSuccess", "onAdRevenuePaid", "onAdClicked", "onAdHidden"), shown.names)
        assertEquals("0.005", awaitEvents("estimatedAdRevenue").single().string("totalAmount"))
        assertEquals("inter-high", awaitEvents("adClicked").single().string("cpmFloorAdUnitId"))
        assertEquals("INTER", awaitEvents("adHidden").single().string("adFormat"))
    }

    @Test
    fun rewardedShowRewardsTheUser() {
        initialize()
        assertEquals("rewarded-1", load(GarsavanAds::loadRewarded).ad("onAdLoadSuccess").adUnitId)
        assertTrue(GarsavanAds.isRewardedReady())

        val shown = showAndClose(GarsavanAds::showRewarded)
        assertEquals(listOf("onAdShowSuccess", "onAdRevenuePaid", "onAdRewarded", "onAdHidden"), shown.names)
        assertEquals("REWARD", awaitEvents("adHidden").single().string("adFormat"))
    }

    @Test
    fun loadAndShowFailures() {
        val early = Recorder()
        GarsavanAds.loadInterstitial(early)
        // Checked straight away, because the load fails synchronously before initialize.
        assertEquals(listOf("onAdLoadFailed" to "SDK not initialized"), early.calls)

        initialize("nofallback-app")
        // For nofallback-app, the rewarded load fails with this text.
        assertEquals("No ad available", load(GarsavanAds::loadRewarded)["onAdLoadFailed"])
        assertFalse(GarsavanAds.isRewardedReady())
        val shown = Recorder()
        GarsavanAds.showRewarded(activity(), shown)
        waitUntil("the failed show") { shown.calls.isNotEmpty() }
        // A show with nothing loaded fails and is still tracked as adShowFailed.
        assertEquals(listOf("onAdShowFailed" to "Show error: No loaded REWARD ad."), shown.calls)
        assertEquals("adShowFailed", awaitEvents("adShowFailed").single().string("eventType"))
    }

    @Test
    fun rewardedFallsBackToAnInterstitialThatRewards() {
        initialize("fallback-app")
        val loaded = load(GarsavanAds::loadRewarded).ad("onAdLoadSuccess")
        // The rewarded load returns an interstitial unit that keeps the INTER format.
        assertEquals("fallback-inter" to "INTER", loaded.adUnitId to loaded.adFormat)
        assertTrue(GarsavanAds.isRewardedReady())

        // The fallback interstitial still calls onAdRewarded.
        assertTrue("onAdRewarded" in showAndClose(GarsavanAds::showRewarded).names)
    }

    @Test
    fun adRulesCapDisableAndDelayShows() {
        initialize()
        load(GarsavanAds::loadInterstitial)
        val activity = activity()
        showAndClose(GarsavanAds::showInterstitial, activity)
        load(GarsavanAds::loadInterstitial)
        // After one show, a freshly loaded interstitial is not ready, and a show is refused by
        // capping.
        assertFalse(GarsavanAds.isInterstitialReady())
        val capped = Recorder()
        GarsavanAds.showInterstitial(activity, capped)
        waitUntil("the capped show") { capped.calls.isNotEmpty() }
        assertEquals(listOf("onAdShowFailed" to "AdCapping is enabled"), capped.calls)
        // deinitialize lets the next initialize load another app's rules.
        GarsavanAds.deinitialize()

        // rules-app: interstitials disabled, rewarded ads only after an hour.
        initialize("rules-app")
        load(GarsavanAds::loadInterstitial).ad("onAdLoadSuccess")
        load(GarsavanAds::loadRewarded).ad("onAdLoadSuccess")
        // Both loads succeed, yet the rules keep both formats from being ready.
        assertFalse(GarsavanAds.isInterstitialReady())
        assertFalse(GarsavanAds.isRewardedReady())
    }

    @Test
    fun anUnknownRevenueShowsInTheBackendsOrder() {
        initialize("order-app")
        load(GarsavanAds::loadInterstitial)
        // Both bid-floor events are awaited so that both units have finished loading before the
        // show.
        awaitEvents("applovinBidFloor", 2)
        val shown = Recorder()
        GarsavanAds.showInterstitial(activity(), shown)
        waitUntil("the show") { "onAdShowSuccess" in shown.names }
        // The test expects the unit named unknown-revenue to be shown.
        assertEquals("unknown-revenue", shown.ad("onAdShowSuccess").adUnitId)
    }
}
