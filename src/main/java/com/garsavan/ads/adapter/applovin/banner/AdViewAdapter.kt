package com.garsavan.ads.adapter.applovin.banner

import com.garsavan.ads.service_locator.SdkServiceLocator
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Encapsulates management of a single GarsavanAdView instance for banner ads.
 *
 * This adapter is responsible for:
 * - Creating and destroying ad views
 * - Loading ads for a specific ad unit ID
 * - Providing access to the current ad view
 * - Exposing lifecycle events of the underlying banner as a shared flow
 *
 * It does not manage how or where the view is placed in the UI.
 */
class AdViewAdapter() {

    private var garsavanAdView: GarsavanAdView? = null
    private var adUnitId: String? = null

    /**
     * Shared flow of banner lifecycle events.
     *
     * The flow is bound to the current ad view instance; if the view is destroyed and
     * recreated, callers should re-subscribe using the latest value exposed
     * from this property.
     *
     * If no ad view is available, this returns an empty shared flow that never
     * emits values.
     */
    val events: SharedFlow<BannerEvent>
        get() = (garsavanAdView?.events) ?: MutableSharedFlow<BannerEvent>().asSharedFlow()

    /**
     * Returns the current [GarsavanAdView] instance managed by this adapter, if any.
     */
    fun getCurrentAdView(): GarsavanAdView? = garsavanAdView

    /**
     * Creates a new [GarsavanAdView] instance bound to the current SDK context.
     *
     * Any previously held view is destroyed before a new one is created.
     *
     * @return The newly created [GarsavanAdView] ready to host a banner ad.
     */
    fun createAdView(): GarsavanAdView {
        // Destroying first means repeated calls never leave an earlier view alive, and the stored
        // ad unit id is cleared along with it.
        destroy()
        garsavanAdView = GarsavanAdView(SdkServiceLocator.context)
        // The property was assigned just above, so the non-null assertion holds here.
        return garsavanAdView!!
    }

    /**
     * Loads an ad for the given ad unit identifier.
     *
     * This does not manage how or where the view is placed in the UI; callers are responsible
     * for ensuring the returned view instance from [createAdView] is properly hosted.
     *
     * @param adUnitId Garsavan ad unit identifier to load.
     */
    fun loadAd(adUnitId: String) {
        this.adUnitId = adUnitId
        // With no view created yet this loads nothing, but the id is still stored until the next
        // destroy.
        garsavanAdView?.load(adUnitId)
    }

    /**
     * Destroys the underlying [GarsavanAdView] instance and clears internal state.
     */
    fun destroy() {
        // Safe to call with no view; it then only resets the fields.
        garsavanAdView?.destroy()
        garsavanAdView = null
        adUnitId = null
    }
}
