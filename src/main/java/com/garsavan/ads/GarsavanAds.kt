/*
 * Acts as the single entry point that sets up the ad SDK and routes interstitial, rewarded and
 * banner requests to the AppLovin-backed adapters, recording analytics events along the way.
 * initialize assigns the repositories, adapters and loaders to lateinit fields and to
 * SdkServiceLocator. It then launches a job that asks the backend for configuration and sets
 * _initializationState to NORMAL or HOLDOUT. Fullscreen loads and shows check that state first and
 * fail unless it is NORMAL. All work runs in one unconfined supervisor scope, and results reach
 * callers through a Handler created when each public call is made. Job fields block or replace
 * overlapping requests, and deinitialize cancels them and clears the state.
 */
package com.garsavan.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.adapter.LoadEvent
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.adapter.applovin.banner.AdViewAdapter
import com.garsavan.ads.adapter.applovin.banner.BannerEvent
import com.garsavan.ads.adapter.applovin.banner.GarsavanAdView
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.initialization.ProdOrDevEnvironment
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.ConfigRepositoryImpl
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdLoader
import com.garsavan.ads.service.AdRulesImpl
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.ads.util.TestUserUtil
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

object GarsavanAds {

    private const val TAG = "GarsavanAds"
    /**
     * Returned by getInitializationErrorOrNull while the state is null and handed to load and show
     * callbacks as the failure reason.
     */
    internal const val SDK_NOT_INITIALIZED_MSG = "SDK not initialized"
    /**
     * Returned while the state is HOLDOUT, so holdout users get this reason on every fullscreen
     * load and show.
     */
    internal const val USER_IN_HOLDOUT_MSG = "User in holdout group"
    /** When set, this system property replaces the backend's base endpoint. */
    private const val ENDPOINT_PROP = "debug.garsavan.endpoint"

    /**
     * These are assigned by initialize. Until it has run, every public method that touches them
     * throws UninitializedPropertyAccessException; loads and shows report the failure instead, and
     * skip tracking it while eventsRepository is unassigned.
     */
    internal lateinit var eventsRepository: EventsRepository
    internal lateinit var configRepository: ConfigRepository
    internal lateinit var fullscreenAdapter: FullscreenAdapter
    private lateinit var adViewAdapter: AdViewAdapter
    internal lateinit var interstitialAdLoader: AdLoader
    internal lateinit var rewardedAdLoader: AdLoader

    /**
     * Null means initialize has not finished successfully yet, or deinitialize has reset it. Only
     * a successful init job sets it, and both the already-initialized check and
     * getInitializationErrorOrNull read it.
     */
    internal val _initializationState = MutableStateFlow<InitializationType?>(null)

    @JvmStatic
    internal val initializationState: StateFlow<InitializationType?>
        get() = _initializationState.asStateFlow()

    /**
     * With the unconfined dispatcher, launched coroutines run on the calling thread until their
     * first suspension. The SupervisorJob keeps one failing child from cancelling the scope or its
     * siblings.
     */
    internal val scope =
        CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

    /**
     * Holds at most one running init job. A second initialize call returns while this is active,
     * and deinitialize cancels it.
     */
    private var initJob: Job? = null
    /**
     * initialize never assigns these load and banner jobs; only the public load methods do. A
     * fullscreen load is skipped while its job is active, whereas a banner load cancels and
     * replaces the running one.
     */
    private var interstitialLoadJob: Job? = null
    private var rewardedLoadJob: Job? = null
    private var bannerJob: Job? = null

    @JvmStatic
    @Synchronized
    fun initialize(
        config: GarsavanInitConfig,
        context: Context,
        callback: GarsavanInitCallback
    ) {
        // The application context is stored before any other check, so even a repeated or rejected
        // call overwrites it.
        SdkServiceLocator.context = context.applicationContext

        // Once the state is set to either type, a later call invokes the callback at once on the
        // calling thread instead of posting it. It reports false for holdout and does not contact
        // the backend again.
        _initializationState.value?.let {
            GarsavanLogger.info(TAG, "SDK already initialized")
            callback.onInitialized(isSuccess = it != InitializationType.HOLDOUT)
            return
        }

        // While an init job is still running, this call returns without ever invoking its own
        // callback; only the first caller's callback gets the result.
        if (initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        val userId = TestUserUtil.resolvePlayerId(config.userId)

        // Throws IllegalArgumentException for an empty API key, app id or resolved user id. The
        // repositories, adapters and initJob below are then not assigned by this call, and the
        // failure is tracked only if an earlier call assigned the events repository.
        checkInitializationParameters(config.apiKey, config.appId, userId)
        GarsavanLogger.info(TAG, "user id: $userId")

        // The system property takes precedence; without it, the production endpoint is derived
        // from the app id.
        val baseEndpoint: String = AndroidHandler.getAndroidSystemProperty(ENDPOINT_PROP)
            ?: ProdOrDevEnvironment.PROD.provide(config.appId)
        val eventsApiClient =
            EventsApiClient(config.apiKey, baseEndpoint, SdkServiceLocator.timeProvider)
        // This is also published through SdkServiceLocator, and FullscreenAdapter reads it back
        // from there below. It must therefore be assigned before the adapter is built.
        eventsRepository = EventsRepository(
            eventsApiClient = eventsApiClient,
            appId = config.appId,
            timeProvider = SdkServiceLocator.timeProvider,
            userId = userId,
            version = "1.13.6"
        ).also {
            SdkServiceLocator.eventsRepository = it
        }

        val configApiClient =
            ConfigApiClient(
                apiKey = config.apiKey,
                appId = config.appId,
                baseEndpoint = baseEndpoint
            )
        // The lambda reads the default locale each time it is invoked, not once here.
        val countryCodeProvider = CountryCodeProvider { Locale.getDefault().country }
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient,
            countryCodeProvider = countryCodeProvider,
            userId = userId,
            version = "1.13.6",
            timeZone = TimeZone.getDefault(),
            locale = Locale.getDefault()
        ).also {
            SdkServiceLocator.configRepository = it
        }
        // AdRulesImpl decides canShowAd for both ready checks and shows, and it is fed by
        // logAdShown after each successful show.
        SdkServiceLocator.adRules = AdRulesImpl(configRepository, SdkServiceLocator.timeProvider)

        adViewAdapter = AdViewAdapter()

        // Initialize Applovin adapters
        fullscreenAdapter = FullscreenAdapter(
            scope = scope,
            eventsRepository = SdkServiceLocator.eventsRepository,
            configRepository = SdkServiceLocator.configRepository,
            initializer = ApplovinInitializer(SdkServiceLocator.applovinSdk),
            versionParser = ApplovinVersionParser(AppLovinSdk.VERSION)
        )

        // Both loaders share the single fullscreen adapter and differ only in the format type they
        // are built with.
        interstitialAdLoader =
            AdLoader(configRepository, fullscreenAdapter, INTER, SdkServiceLocator.requestIdGenerator)
        rewardedAdLoader =
            AdLoader(configRepository, fullscreenAdapter, REWARD, SdkServiceLocator.requestIdGenerator)

        // initJob is assigned last, so initialize returns before the backend has answered; the
        // result arrives through the callback.
        initJob = initializeJob(
            handler = AndroidHandler.createHandler(),
            callback = callback,
            apiKey = config.apiKey,
            appId = config.appId,
            baseEndpoint = baseEndpoint
        )
    }

    private fun initializeJob(
        handler: Handler,
        callback: GarsavanInitCallback,
        apiKey: String,
        appId: String,
        baseEndpoint: String
    ): Job {
        return scope.launch {
            // The attempt is tracked before the backend call, so a failure produces both an
            // attempt event and a failure event.
            eventsRepository.trackSdkInitializeAttempt()
            configRepository
                .initializeGarsavan()
                .onSuccess {
                    val initializationType = if (it.inHoldout) {
                        InitializationType.HOLDOUT
                    } else InitializationType.NORMAL

                    // The state is set before the callback is posted, so loads made from inside
                    // onInitialized already pass the state check. Ad units are configured only for
                    // NORMAL users; holdout users never get any.
                    _initializationState.value = initializationType
                    if (initializationType == InitializationType.NORMAL) {
                        fullscreenAdapter.configureAdUnits(it.adUnits)
                    }
                    handler.post {
                        callback.onInitialized(isSuccess = initializationType == InitializationType.NORMAL)
                    }

                    // The key is masked as its first 4 and last 4 characters around stars. For
                    // example, a 12-character key logs 4 characters, 4 stars and 4 characters.
                    GarsavanLogger.info(
                        TAG,
                        """
                                SDK initialized successfully with:
                                  - API Key: ${apiKey.take(4)}${"*".repeat(apiKey.length - 8)}${
                            apiKey.takeLast(
                                4
                            )
                        }
                                  - App ID: $appId
                                  - Base Endpoint: $baseEndpoint
                                  - Initialization type: $initializationType
                            """.trimIndent()
                    )
                }.onFailure {
                    // On failure the state stays null. A later initialize call, with initJob no
                    // longer active, therefore rebuilds everything and retries.
                    val failureReason = it.message ?: "Unknown error"
                    GarsavanLogger.warn(TAG, "Failed to initialize Garsavan ads: $failureReason", it)
                    eventsRepository.trackSdkInitializeFailed(failureReason)
                    handler.post { callback.onFailed(failureReason) }
                }
        }
    }

    /**
     * The api key, app id and user id are checked in that order, and the first empty one throws.
     * The tracking launch is started before the throw, so with the unconfined dispatcher it begins
     * on the calling thread before the exception propagates.
     */
    private fun checkInitializationParameters(apiKey: String, appId: String, userId: String) {
        if (apiKey.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackSdkInitializeFailed("Initialization failed: ApiKey is empty")
            }
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }

        if (appId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackSdkInitializeFailed("Initialization failed: AppId is empty")
            }
            throw IllegalArgumentException("AppId must be set before initializing")
        }

        if (userId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: UserId is empty")
            if (::eventsRepository.isInitialized) scope.launch { eventsRepository.trackSdkInitializeFailed("Initialization failed: UserId is empty") }
            throw IllegalArgumentException("UserId must be set before initializing")
        }
    }

    /**
     * Neither synchronized nor JvmStatic. runCatching swallows any exception from each cancel. The
     * repositories, adapters and banner view stay assigned, so later loads fail early with the
     * not-initialized message until initialize runs again.
     */
    fun deinitialize() {
        runCatching { initJob?.cancel() }
        runCatching { interstitialLoadJob?.cancel() }
        runCatching { rewardedLoadJob?.cancel() }
        runCatching { bannerJob?.cancel() }
        _initializationState.value = null
    }

    @JvmStatic
    @Synchronized
    fun createBannerAdView(): GarsavanAdView {
        return adViewAdapter.createAdView()
    }

    @JvmStatic
    fun loadBannerAd(
        adUnitId: String,
        callback: GarsavanAdsBannerCallback
    ) {
        // Unlike fullscreen loads, a new banner load cancels the running one, which stops
        // forwarding events to the previous callback, and then proceeds.
        if (bannerJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "Banner job already in progress")
            bannerJob?.cancel()
        }

        val handler = AndroidHandler.createHandler()
        // One request id is generated per loadBannerAd call and shared by every tracked event of
        // that banner load.
        val requestId = SdkServiceLocator.requestIdGenerator()
        // Banner loading does not check _initializationState, so holdout users can still load
        // banners.
        bannerJob = scope.launch {
            if (adViewAdapter.getCurrentAdView() == null) {
                GarsavanLogger.error(TAG, "No banner ad view available. Call createBannerAdView() first.")
                handler.post { callback.onAdLoadFailed("No banner ad view available") }
            } else {
                adViewAdapter.loadAd(adUnitId)
                // Collecting keeps bannerJob active for as long as the events flow emits. Clicks
                // and revenue after the load are still forwarded until destroyBannerAd or the next
                // loadBannerAd cancels it.
                adViewAdapter.events.collect { bannerEvent ->
                    handleBannerEvent(bannerEvent, handler, callback, requestId)
                }
            }
        }
    }

    @JvmStatic
    fun destroyBannerAd() {
        // The view is destroyed before the collector is cancelled.
        adViewAdapter.destroy()
        bannerJob?.cancel()
    }

    /**
     * Maps each banner event to a tracking call and, for most of them, a callback. Displayed and
     * Hidden are ignored, and DisplayFailed is tracked but never reported to the callback.
     */
    private suspend fun handleBannerEvent(
        bannerEvent: BannerEvent,
        handler: Handler,
        callback: GarsavanAdsBannerCallback,
        requestId: String,
    ) {
        when (bannerEvent) {
            is BannerEvent.Displayed -> Unit
            is BannerEvent.Hidden -> Unit
            is BannerEvent.Loaded -> {
                bannerEvent.ad
                    .also {
                        // Tracking is suspended inline, so the success callback is posted only
                        // after the track call returns.
                        eventsRepository.trackSequentialCall(
                            requestId = requestId,
                            placementTag = "",
                            adFormat = it.adFormat,
                            adSource = it.networkName,
                            cpmFloorAdUnitId = it.adUnitId,
                            isFilled = true,
                            unfilledReason = null,
                            winningBidValue = it.revenue,
                            creativeId = it.creativeId,
                            isExternal = false,
                            latencyMillis = it.latency,
                            placementFormat = "BANNER",
                        )
                    }
                    .also { handler.post { callback.onAdLoadSuccess(it) } }
            }
            is BannerEvent.LoadFailed -> {
                "Banner ad load failed: ${bannerEvent.error.message}".also {
                    // isExternal is true here, unlike the loaded, clicked and revenue banner events,
                    // which pass false.
                    eventsRepository.trackSequentialCall(
                        requestId = requestId,
                        placementTag = "",
                        adFormat = "BANNER",
                        adSource = null,
                        cpmFloorAdUnitId = bannerEvent.adUnitId,
                        isFilled = false,
                        unfilledReason = it,
                        winningBidValue = null,
                        creativeId = null,
                        isExternal = true,
                        latencyMillis = null,
                        placementFormat = "BANNER",
                    )

                    // The failure text passed to the callback is the same string recorded as the
                    // unfilled reason.
                    handler.post { callback.onAdLoadFailed(it) }
                }
            }
            is BannerEvent.Clicked -> {
                bannerEvent.ad.also {
                    // A missing network name is sent as an empty string; the same holds for
                    // revenue and display-failure tracking.
                    eventsRepository.trackAdClicked(
                        requestId = requestId,
                        placementTag = "",
                        cpmFloorAdUnitId = it.adUnitId,
                        adFormat = it.adFormat,
                        source = it.networkName ?: "",
                        creativeId = it.creativeId,
                        isExternal = false
                    )
                    handler.post { callback.onAdClicked(it) }
                }
            }
            is BannerEvent.Revenue -> {
                bannerEvent.ad.also {
                    eventsRepository.trackAdRevenue(
                        requestId = requestId,
                        placementTag = it.placementTag,
                        cpmFloorAdUnitId = it.adUnitId,
                        adFormat = it.adFormat,
                        source = it.networkName ?: "",
                        totalAmount = it.revenue,
                        creativeId = it.creativeId,
                        isExternal = false,
                        placementFormat = "BANNER",
                    )
                    handler.post { callback.onAdRevenuePaid(it) }
                }
            }
            is BannerEvent.DisplayFailed -> {
                bannerEvent.ad.also {
                    eventsRepository.trackAdShowFailed(
                        requestId = requestId,
                        adFormat = it.adFormat,
                        source = it.networkName ?: "",
                        creativeId = it.creativeId,
                        isExternal = false,
                        errorMsg = "Banner ad display failed: ${bannerEvent.error.message}",
                        cpmFloorAdUnitId = it.adUnitId
                    )
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun loadInterstitial(callback: GarsavanAdsLoadCallback) {
        val adFormatType = INTER
        if (shouldFailLoadEarly(adFormatType, callback)) return
        // A duplicate call during an active load returns without ever invoking its callback.
        if (interstitialLoadJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress")
            return
        }

        val handler = AndroidHandler.createHandler()
        interstitialLoadJob = scope.launch {
            interstitialAdLoader
                .load(SdkServiceLocator.context, adFormatType)
                .let {
                    handleLoadEvent(
                        loadEvent = it,
                        handler = handler,
                        callback = callback,
                        adFormatType = adFormatType
                    )
                }
        }
    }

    @JvmStatic
    fun showInterstitial(activity: Activity, callback: GarsavanAdsShowCallback) {
        showAd(activity, INTER, AndroidHandler.createHandler(), callback)
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean {
        val adFormatType = INTER
        // Capping rules are consulted before adapter readiness. Before initialize,
        // fullscreenAdapter is unassigned and the call throws.
        if (!SdkServiceLocator.adRules.canShowAd(adFormatType)) return false
        return fullscreenAdapter.isAdReady(adFormatType)
    }

    @JvmStatic
    @Synchronized
    fun loadRewarded(callback: GarsavanAdsLoadCallback) {
        val adFormatType = REWARD
        if (shouldFailLoadEarly(adFormatType, callback)) return

        if (rewardedLoadJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress")
            return
        }

        val handler = AndroidHandler.createHandler()
        rewardedLoadJob = scope.launch {
            // With the fallback flag off, only the rewarded loader runs, just as interstitial
            // loading uses only its own loader.
            val loadEvent = if (!configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED) {
                rewardedAdLoader.load(SdkServiceLocator.context, adFormatType)
            } else {
                GarsavanLogger.info(
                    tag = TAG,
                    msg = "loadRewarded called with REWARDED_INTERSTITIAL_FALLBACK_ENABLED. Will load both rewarded and interstitial"
                )

                // Both loads are started with scope.async rather than as children of
                // rewardedLoadJob, so cancelling that job does not cancel them. The interstitial
                // loader is given the REWARD format here.
                val rewardedLoadEventAsync =
                    scope.async { rewardedAdLoader.load(SdkServiceLocator.context, adFormatType) }
                val interstitialLoadEventAsync = scope.async {
                    interstitialAdLoader.load(SdkServiceLocator.context, adFormatType)
                }

                // The first result that is a Success or an Error wins, and NoFill results are
                // skipped. If rewarded returns NoFill and interstitial later returns Success,
                // Success is reported. If both return NoFill, firstOrNull yields null and the
                // rewarded NoFill is used. The losing load keeps running.
                listOf(rewardedLoadEventAsync, interstitialLoadEventAsync)
                    .map { loadEventDeferred ->
                        flow { emit(loadEventDeferred.await()) }
                    }
                    .merge()
                    .firstOrNull { loadEvent ->
                        loadEvent is LoadEvent.Success || loadEvent is LoadEvent.Error
                    } ?: rewardedLoadEventAsync.await()
            }

            handleLoadEvent(loadEvent, handler, callback, adFormatType)
        }
    }

    @JvmStatic
    fun showRewarded(activity: Activity, callback: GarsavanAdsShowCallback) {
        showAd(activity, REWARD, AndroidHandler.createHandler(), callback)
    }

    @JvmStatic
    fun isRewardedReady(): Boolean {
        val adFormatType = REWARD
        if (!SdkServiceLocator.adRules.canShowAd(adFormatType)) return false
        return fullscreenAdapter.isAdReady(adFormatType)
    }

    /**
     * Success is only posted. An Error is tracked as an unfilled call before its failure is
     * posted, while NoFill is posted without any tracking here.
     */
    private suspend fun handleLoadEvent(
        loadEvent: LoadEvent,
        handler: Handler,
        callback: GarsavanAdsLoadCallback,
        adFormatType: GarsavanAdFormatType
    ) {
        when (loadEvent) {
            is LoadEvent.Success -> {
                loadEvent.garsavanAd.also {
                    handler.post { callback.onAdLoadSuccess(it) }
                }
            }
            is LoadEvent.Error -> {
                val error = loadEvent.error
                eventsRepository.trackSequentialCall(
                    requestId = loadEvent.requestId,
                    placementTag = null,
                    adFormat = adFormatType.name,
                    adSource = null,
                    cpmFloorAdUnitId = "",
                    isFilled = false,
                    unfilledReason = "Fetching ad units for $adFormatType failed from BE. $error",
                    winningBidValue = null,
                    creativeId = null,
                    isExternal = false,
                    latencyMillis = null,
                    placementFormat = adFormatType.name,
                )

                handler.post { callback.onAdLoadFailed(error) }
            }
            is LoadEvent.NoFill -> {
                val error = loadEvent.error
                handler.post { callback.onAdLoadFailed(error) }
            }
        }
    }

    /**
     * Returns true and invokes the callback directly, not through a Handler, whenever the state is
     * not NORMAL. Tracking happens only if an earlier initialize assigned the events repository.
     */
    private fun shouldFailLoadEarly(
        adFormatType: GarsavanAdFormatType,
        callback: GarsavanAdsLoadCallback
    ): Boolean {
        return getInitializationErrorOrNull()?.let {
            callback.onAdLoadFailed(it)
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackSequentialCall(
                    requestId = "",
                    placementTag = null,
                    adFormat = adFormatType.name,
                    adSource = "",
                    cpmFloorAdUnitId = "",
                    isFilled = false,
                    unfilledReason = it,
                    winningBidValue = null,
                    creativeId = null,
                    isExternal = false,
                    latencyMillis = null,
                    placementFormat = adFormatType.name
                )
            }
            true
        } ?: false
    }

    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
    ) {
        // When the state is not NORMAL, the failure callback runs on the calling thread with an
        // empty ad and no show flow is started.
        getInitializationErrorOrNull()?.let {
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackAdShowFailed(
                    requestId = "",
                    adFormat = adFormatType.name,
                    source = "",
                    creativeId = null,
                    errorMsg = "Show failed for ${adFormatType.name}, Error: $it",
                    cpmFloorAdUnitId = "",
                    isExternal = false
                )
            }
            callback.onAdShowFailed(GarsavanAdInternal.createEmptyGarsavanAd(), it)
            return
        }

        // A capped format becomes a one-element Failed flow, so it goes through the same tracking
        // and posted callback as a real show failure.
        val showFlow = if (SdkServiceLocator.adRules.canShowAd(adFormatType)) {
            fullscreenAdapter.showAd(adFormatType, activity)
        } else {
            flowOf(
                ShowEvent.Failed(
                    GarsavanAdInternal.createEmptyGarsavanAd(),
                    "AdCapping is enabled"
                )
            )
        }

        // Each show gets its own coroutine, which is not stored in any job field, so deinitialize
        // does not cancel it.
        scope.launch { handleShowEvents(showFlow, handler, callback, adFormatType) }
    }

    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType
    ) {
        // Collection ends when Hidden or Failed cancels this coroutine's context; until then every
        // event of the show is forwarded.
        showFlow.collect { showEvent ->
            when (showEvent) {
                is ShowEvent.Success -> {
                    // Only a successful show is logged to the ad rules, and these logs drive later
                    // capping decisions.
                    SdkServiceLocator.adRules.logAdShown(adFormatType)
                    showEvent.garsavanAd.also {
                        handler.post { callback.onAdShowSuccess(it) }
                    }
                }

                is ShowEvent.Clicked -> {
                    showEvent.garsavanAd.let {
                        // Tracking is launched as a separate job in the scope so it is not delayed
                        // by, or tied to, this collector.
                        scope.launch { eventsRepository.trackAdClicked(it.requestId, it.placementTag, it.adUnitId, it.adFormat, it.networkName, it.creativeId, false) }
                        handler.post { callback.onAdClicked(it) }
                    }
                }

                is ShowEvent.Revenue -> {
                    showEvent.garsavanAd.also {
                        scope.launch {
                            // Revenue is tracked with an empty request id, unlike clicks and
                            // hides, which pass the ad's own request id.
                            eventsRepository.trackAdRevenue(
                                requestId = "",
                                placementTag = it.placementTag,
                                cpmFloorAdUnitId = it.adUnitId,
                                adFormat = it.adFormat,
                                source = it.networkName ?: "",
                                totalAmount = it.revenue,
                                creativeId = it.creativeId,
                                isExternal = false,
                                placementFormat = adFormatType.name
                            )
                        }
                        handler.post { callback.onAdRevenuePaid(it) }
                    }
                }

                is ShowEvent.Reward -> {
                    showEvent.garsavanAd.also {
                        // A reward event is forwarded only when the show was requested as REWARD;
                        // it is dropped for interstitial shows.
                        if (adFormatType == REWARD) {
                            handler.post { callback.onAdRewarded(it) }
                        }
                    }
                }

                is ShowEvent.Hidden -> {
                    val garsavanAd = showEvent.garsavanAd
                    // This is launched in the scope rather than as a child of the collector, so
                    // the cancel below does not stop it.
                    scope.launch { eventsRepository.trackAdHidden(garsavanAd.requestId, garsavanAd.placementTag, garsavanAd.adUnitId, garsavanAd.adFormat, garsavanAd.networkName, garsavanAd.creativeId, false) }

                    handler.post { callback.onAdHidden(garsavanAd) }

                    // Cancelling after the hide stops collecting, so no later event from the flow
                    // reaches this callback.
                    coroutineContext.cancel()
                }

                is ShowEvent.Failed -> {
                    val garsavanAd = showEvent.garsavanAd
                    // Unlike the other show events, the failure is tracked inline, so the callback
                    // is posted only after tracking returns.
                    eventsRepository.trackAdShowFailed(
                        requestId = garsavanAd.requestId,
                        source = garsavanAd.networkName ?: "",
                        adFormat = adFormatType.name,
                        creativeId = garsavanAd.creativeId,
                        isExternal = false,
                        cpmFloorAdUnitId = garsavanAd.adUnitId,
                        errorMsg = "Show failed for ${adFormatType.name}, Error: ${showEvent.error}"
                    )
                    handler.post {
                        callback.onAdShowFailed(garsavanAd, showEvent.error)
                    }

                    coroutineContext.cancel()
                }
            }
        }
    }

    /**
     * Null is returned only for NORMAL. The two messages distinguish an unfinished or reset
     * initialization from a holdout user.
     */
    private fun getInitializationErrorOrNull(): String? {
        return when (_initializationState.value) {
            null -> SDK_NOT_INITIALIZED_MSG
            InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
            InitializationType.NORMAL -> null
        }
    }
}
