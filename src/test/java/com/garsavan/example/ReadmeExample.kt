package com.garsavan.example

import android.app.Activity
import android.os.Looper
import android.view.View
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The README's example, run under Robolectric against the running backend stand-in (README: Example).
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    /**
     * Written by onAdHidden and read by the polling loop.
     */
    @Volatile
    private var hidden = false

    @Test
    fun run() {
        // Host: the endpoint setting, and an Activity.
        ShadowSystemProperties.override("debug.garsavan.endpoint", System.getProperty("garsavan.endpoint", "http://127.0.0.1:8080"))
        // The activity serves both as the initialize context and as the host the interstitial
        // shows in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The app.
        val showCallback = object : GarsavanAdsShowCallback {
            override fun onAdShowSuccess(ad: GarsavanAd) = println("onAdShowSuccess: $ad")
            override fun onAdShowFailed(ad: GarsavanAd, error: String) = println("onAdShowFailed: $error")
            override fun onAdClicked(ad: GarsavanAd) = println("onAdClicked: $ad")
            override fun onAdRevenuePaid(ad: GarsavanAd) = println("onAdRevenuePaid: ${ad.revenue} from ${ad.networkName}")
            override fun onAdRewarded(ad: GarsavanAd) = println("onAdRewarded: $ad")
            override fun onAdHidden(ad: GarsavanAd) {
                println("onAdHidden: $ad")
                hidden = true
            }
        }
        val loadCallback = object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(ad: GarsavanAd) {
                println("onAdLoadSuccess: $ad")
                // Shows from inside the load callback, so the show follows a successful load.
                GarsavanAds.showInterstitial(activity, showCallback)
            }
            override fun onAdLoadFailed(error: String) = println("onAdLoadFailed: $error")
        }
        val config = GarsavanInitConfig(apiKey = "demo-api-key-0001", appId = "demo-app", userId = "player-42")
        GarsavanAds.initialize(config, activity, object : GarsavanInitCallback {
            override fun onInitialized(isSuccess: Boolean) {
                println("onInitialized: $isSuccess")
                // The load is requested only after a successful init; a failed init leaves the
                // loop to run out its 20 s.
                if (isSuccess) GarsavanAds.loadInterstitial(loadCallback)
            }
            override fun onFailed(reason: String) = println("onFailed: $reason")
        })

        // Host: the main looper runs for up to 20 s; the user closes the ad once it shows.
        val end = System.currentTimeMillis() + 20_000
        // Leaves the loop when the ad is hidden or at the deadline. A timeout does not fail the
        // test.
        while (!hidden && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Matches visible text only, case-insensitively and by containment. Before the ad is
            // shown nothing matches, so nothing is clicked.
            val close = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Close", View.FIND_VIEWS_WITH_TEXT) }
            close.firstOrNull()?.performClick()
            Thread.sleep(50)
        }
        // Only waits; it doesn't check that the events arrived.
        Thread.sleep(1_000) // lets the last events reach the backend
    }
}
