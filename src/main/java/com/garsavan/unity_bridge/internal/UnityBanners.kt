/*
 * Shows GarsavanAds banner views in one full-screen FrameLayout overlay added over the activity's
 * content, with one view kept per ad unit ID in a map. createBanner creates or reuses the view for
 * an ID, places it from a position code, starts the ad load and makes it the overlay's only child.
 * show, hide and destroy then find the view by ID. View changes are posted with runOnUiThread, but
 * createBanner reads and writes the map on the calling thread.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsBannerCallback
import com.garsavan.ads.adapter.applovin.banner.GarsavanAdView
import com.garsavan.ads.util.GarsavanLogger

/**
 * Manages Unity-specific Banner Views, acting as a bridge between the GarsavanAds SDK and the Unity engine
 */
class UnityBanners(private val activity: Activity) {

    /**
     * An entry stays until destroy removes it, even after a createBanner call for another ID has
     * removed its view from the overlay.
     */
    private val bannerMap = mutableMapOf<String, GarsavanAdView>()

    /**
     * First accessed in the init block's posted action. It stays GONE until a banner is added, so
     * the empty overlay is not drawn.
     */
    private val rootView by lazy {
        FrameLayout(activity).apply {
            visibility = View.GONE
            isClickable = false // Let touches pass through to Unity below
        }
    }

    init {
        activity.runOnUiThread {
            activity.addContentView(rootView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
    }

    fun createBanner(adUnitId: String, yPosition: Int, callback: GarsavanAdsBannerCallback) {
        // Repeated calls for the same ad unit ID reuse its view instead of creating another.
        var adView = bannerMap[adUnitId]

        if (adView == null) {
            adView = GarsavanAds.createBannerAdView()
            bannerMap[adUnitId] = adView
        }

        GarsavanLogger.info(TAG, "createBanner called with yPosition: $yPosition")
        // The view must already carry FrameLayout.LayoutParams, otherwise this cast throws.
        val params = adView.layoutParams as FrameLayout.LayoutParams

        // POSITION_TOP (0) and POSITION_BOTTOM (-1) pin the banner to an edge. A positive value is
        // a top margin in pixels: for example, 150 gives TOP gravity with topMargin 150.
        when (yPosition) {
            POSITION_BOTTOM -> {
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                params.topMargin = 0
            }
            POSITION_TOP -> {
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                params.topMargin = 0
            }
            else -> {
                // Other negative positions leave the layout params unchanged
                if (yPosition > 0) {
                    params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    params.topMargin = yPosition
                }
            }
        }

        // Setting the params again makes the view lay out with the new gravity and margin.
        adView.layoutParams = params

        GarsavanAds.loadBannerAd(adUnitId, callback)

        // Clearing first leaves only this banner in the overlay. It also makes the overlay visible
        // again after a destroy had hidden it.
        activity.runOnUiThread {
            rootView.removeAllViews()
            rootView.addView(adView)
            rootView.visibility = View.VISIBLE
        }
    }

    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val adView = bannerMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "Show called but Banner not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            // Only the banner's own visibility changes. If another createBanner call removed this
            // view from the overlay, nothing is drawn.
            adView.visibility = View.VISIBLE
        }
    }

    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = bannerMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "Hide called but Banner not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.GONE
        }
    }

    fun destroy(adUnitId: String) {
        activity.runOnUiThread {
            val adView = bannerMap.remove(adUnitId)
            if (adView != null) {
                rootView.removeView(adView)

                // The overlay is hidden again only when no banners are left in it.
                if (rootView.childCount == 0) {
                    rootView.visibility = View.GONE
                }

                // Because the map entry is already gone, later show, hide or destroy calls for
                // this ID only warn or do nothing.
                adView.destroy()
            }
        }
    }

    companion object {
        private const val TAG = "UnityBanners"
        private const val POSITION_TOP = 0
        private const val POSITION_BOTTOM = -1
    }
}
