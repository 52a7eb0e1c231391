/*
 * Robolectric tests of banners: a loaded banner's callbacks and tracked events, load failures and
 * destroy, and the Unity bridge placing, showing, hiding and destroying a banner in the activity.
 * Each test initializes first and waits on recorded callbacks, because they arrive asynchronously.
 */
package com.garsavan.ads

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class BannerTest : SdkTestBase() {

    @Test
    fun bannerLoadsPaysAndReportsClicks() {
        initialize()
        val view = GarsavanAds.createBannerAdView()
        val banner = Recorder()
        GarsavanAds.loadBannerAd("banner-1", banner)
        // Revenue is the last callback before the click, so once it is seen the load success is
        // recorded too.
        waitUntil("the banner's revenue") { "onAdRevenuePaid" in banner.names }
        val loaded = banner.ad("onAdLoadSuccess")
        assertEquals(Triple("banner-1", "BannerNet", 0.0007), Triple(loaded.adUnitId, loaded.networkName, loaded.revenue))

        // The first child of the banner view is the MAX view; clicking it is expected to produce
        // onAdClicked.
        view.getChildAt(0).performClick()
        waitUntil("the click") { "onAdClicked" in banner.names }
        assertEquals(listOf("onAdLoadSuccess", "onAdRevenuePaid", "onAdClicked"), banner.names)
        // On the backend side: one filled bid-floor event, revenue of 0.0007 as text, and the
        // click tied to banner-1.
        assertEquals("true", awaitEvents("applovinBidFloor").single().string("isFilled"))
        assertEquals("0.0007", awaitEvents("estimatedAdRevenue").single().string("totalAmount"))
        assertEquals("banner-1", awaitEvents("adClicked").single().string("cpmFloorAdUnitId"))
    }

    @Test
    fun bannerFailuresAndDestroy() {
        initialize()
        val noView = Recorder()
        GarsavanAds.loadBannerAd("banner-1", noView)
        // No view has been created yet, so the load fails with this message.
        waitUntil("the failure") { noView.calls.isNotEmpty() }
        assertEquals(listOf("onAdLoadFailed" to "No banner ad view available"), noView.calls)

        GarsavanAds.createBannerAdView()
        val noFill = Recorder()
        // banner-nofill gets no fill, which is reported with the MAX error text.
        GarsavanAds.loadBannerAd("banner-nofill", noFill)
        waitUntil("the no fill") { noFill.calls.isNotEmpty() }
        assertEquals(listOf("onAdLoadFailed" to "Banner ad load failed: No fill"), noFill.calls)

        val view = GarsavanAds.createBannerAdView()
        val destroyed = Recorder()
        GarsavanAds.loadBannerAd("banner-1", destroyed)
        // Destroyed right after the load; idling the main looper runs pending work before the test
        // checks that the view is empty and that no callback arrived.
        GarsavanAds.destroyBannerAd()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, view.childCount)
        assertEquals(emptyList<Any>(), destroyed.calls)
    }

    @Test
    fun unityBannersPlaceShowHideAndDestroy() {
        initialize()
        val activity = activity()
        // Each expected entry pairs a requested y with the gravity and top margin the banner
        // should get; -1 places it at the bottom.
        val banners = UnityBanners(activity)
        // The last one moves the banner from 120 px down back to the top.
        val expected = listOf(
            -1 to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL to 0),
            0 to (Gravity.TOP or Gravity.CENTER_HORIZONTAL to 0),
            120 to (Gravity.TOP or Gravity.CENTER_HORIZONTAL to 120),
            0 to (Gravity.TOP or Gravity.CENTER_HORIZONTAL to 0),
        )
        lateinit var banner: View
        for ((y, placement) in expected) {
            banners.createBanner("banner-1", y, Recorder())
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            // The newest child of the content view is the layer, and its first child is the
            // banner.
            banner = (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0)
            val params = banner.layoutParams as FrameLayout.LayoutParams
            assertEquals("y $y", placement, params.gravity to params.topMargin)
        }
        val layer = banner.parent as View
        assertEquals(View.VISIBLE, layer.visibility)

        banners.hide("banner-1")
        assertEquals(View.GONE, banner.visibility)
        banners.show("banner-1")
        assertEquals(View.VISIBLE, banner.visibility)
        banners.destroy("banner-1")
        assertEquals(null, banner.parent)
        // Destroy detaches the banner and hides the now empty layer.
        assertEquals(View.GONE, layer.visibility)

        // Logs are enabled only around the calls on an unknown unit, whose warnings are then found
        // in the captured log.
        GarsavanLogger.enableLogs = true
        banners.show("unknown-unit")
        banners.hide("unknown-unit")
        GarsavanLogger.enableLogs = false
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Show called but Banner not found for adUnitId: unknown-unit") })
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Hide called but Banner not found for adUnitId: unknown-unit") })
    }
}
