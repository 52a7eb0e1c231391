/*
 * Provides a shared harness for Robolectric tests of GarsavanAds against the local backend server.
 * Backend starts the server script once per JVM, the first time its url is read, and keeps every
 * output line so tests can find the events posted for their user. Before each test, the SDK's
 * endpoint property is pointed at that url and ad units are set on AppLovinStandIn. After each
 * test the SDK is deinitialized. The helpers drive calls and then poll, idling the main looper,
 * until a Recorder has captured the callbacks or the backend has printed the events they wait for.
 */
package com.garsavan.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The backend stand-in (stubs/backend/server.py) on a free loopback port, with the test apps, and
 * every line that it prints.
 */
object Backend {
    /**
     * A copy-on-write list, because the reader thread appends to it while test threads filter it.
     */
    val lines = CopyOnWriteArrayList<String>()

    val url: String by lazy {
        // The project root comes from the garsavan.root system property and defaults to the
        // working directory.
        val root = System.getProperty("garsavan.root", ".")
        val process = ProcessBuilder(
            "python3", "$root/stubs/backend/server.py", "--port", "0", "--apps", "$root/src/test/resources/test-apps.json"
        ).redirectErrorStream(true).start()
        // Kills the server when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        // The first line is read here, before the reader thread starts, so the thread never
        // consumes the address line.
        val first = reader.readLine()
        // A daemon thread, so it doesn't keep the JVM alive; it appends each further line as it
        // arrives.
        thread(isDaemon = true) { reader.forEachLine { lines += it } }
        first.substringAfter("listening on ")
    }

    /**
     * The events of this user that the stand-in printed with this prefix.
     */
    fun events(userId: String, prefix: String = "event: "): List<JsonObject> = lines
        .filter { it.startsWith(prefix) }
        .map { Json.parseToJsonElement(it.removePrefix(prefix)).jsonObject }
        .filter { it.string("userId") == userId }
}

/**
 * Gives null for a missing key. jsonPrimitive throws if the value is an object or an array.
 */
fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

/**
 * Records each callback with its argument, checking that it runs on the main looper.
 */
class Recorder : GarsavanInitCallback, GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsBannerCallback {
    /**
     * Holds each callback name with its argument, in call order.
     */
    val calls = CopyOnWriteArrayList<Pair<String, Any>>()

    private fun record(name: String, value: Any) {
        // A callback off the main looper throws IllegalStateException from inside the callback and
        // is not recorded.
        check(Looper.getMainLooper().isCurrentThread) { "$name off the main looper" }
        calls += name to value
    }

    val names get() = calls.map { it.first }

    /**
     * Returns the argument of the latest call with this name, and throws NoSuchElementException if
     * there was none.
     */
    operator fun get(name: String): Any = calls.last { it.first == name }.second

    /**
     * Fails with ClassCastException for callbacks that record a String. onAdShowFailed, for
     * example, records only its error.
     */
    fun ad(name: String) = get(name) as GarsavanAd

    override fun onInitialized(isSuccess: Boolean) = record("onInitialized", isSuccess)
    override fun onFailed(reason: String) = record("onFailed", reason)
    override fun onAdLoadSuccess(ad: GarsavanAd) = record("onAdLoadSuccess", ad)
    override fun onAdLoadFailed(error: String) = record("onAdLoadFailed", error)
    override fun onAdShowSuccess(ad: GarsavanAd) = record("onAdShowSuccess", ad)
    override fun onAdShowFailed(ad: GarsavanAd, error: String) = record("onAdShowFailed", error)
    override fun onAdClicked(ad: GarsavanAd) = record("onAdClicked", ad)
    override fun onAdHidden(ad: GarsavanAd) = record("onAdHidden", ad)
    override fun onAdRevenuePaid(ad: GarsavanAd) = record("onAdRevenuePaid", ad)
    override fun onAdRewarded(ad: GarsavanAd) = record("onAdRewarded", ad)
}

@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    /**
     * initialize looks up the key by app id through getValue, so an app id missing here throws
     * NoSuchElementException.
     */
    protected val apiKeys = mapOf(
        "ads-app" to "ads-key-0001",
        "fallback-app" to "fallback-key-01",
        "nofallback-app" to "nofallback-key-01",
        "rules-app" to "rules-key-0001",
        "order-app" to "order-key-0001",
    )

    /** Each test's own user, so that it reads only its own events. */
    protected val userId = "user-${System.nanoTime()}"

    @Before
    fun pointAtStandIns() {
        // Reading Backend.url here starts the server on the first test.
        ShadowSystemProperties.override("debug.garsavan.endpoint", Backend.url)
        // AppLovinStandIn keeps these settings in a global map, so they are set again before every
        // test. The fill = false units fail their loads with a no-fill error, and unknown-revenue
        // pays 0.0.
        AppLovinStandIn.setAdUnit("inter-low", 0.002, "NetLow")
        AppLovinStandIn.setAdUnit("inter-high", 0.005, "NetHigh")
        AppLovinStandIn.setAdUnit("rewarded-nofill", fill = false)
        AppLovinStandIn.setAdUnit("unknown-revenue", 0.0, "NetUnknown")
        AppLovinStandIn.setAdUnit("known-revenue", 0.009, "NetKnown")
        AppLovinStandIn.setAdUnit("banner-1", 0.0007, "BannerNet")
        AppLovinStandIn.setAdUnit("banner-nofill", fill = false)
    }

    /**
     * Deinitializes after every test, so each test initializes afresh.
     */
    @After
    fun deinitialize() = GarsavanAds.deinitialize()

    /**
     * Returns once the first init callback, success or failure, is recorded, or throws after 10 s.
     */
    protected fun initialize(appId: String = "ads-app", apiKey: String = apiKeys.getValue(appId), user: String = userId): Recorder {
        val recorder = Recorder()
        GarsavanAds.initialize(GarsavanInitConfig(apiKey, appId, user), RuntimeEnvironment.getApplication(), recorder)
        waitUntil("initialize") { recorder.calls.isNotEmpty() }
        return recorder
    }

    /**
     * setup() takes the activity through create, start and resume, so views can be added to it.
     */
    protected fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Polls every 10 ms for up to 10 s, then throws IllegalStateException. Each round idles the
     * main looper so that posted SDK and listener work runs on this thread. A condition already
     * true returns without idling.
     */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns this test's backend events of one eventType, in printed order.
     */
    protected fun events(type: String) = Backend.events(userId).filter { it.string("eventType") == type }

    /**
     * Waits for at least count events and returns all of them, which may be more than count.
     */
    protected fun awaitEvents(type: String, count: Int = 1): List<JsonObject> {
        waitUntil("$count $type event(s)") { events(type).size >= count }
        return events(type)
    }

    /**
     * Returns the recorder once the first load result is recorded.
     */
    protected fun load(load: (GarsavanAdsLoadCallback) -> Unit) = Recorder().also { recorder ->
        load(recorder)
        waitUntil("a load result") { recorder.calls.isNotEmpty() }
    }

    /**
     * Shows an ad, and has the user close it once it is paid for.
     */
    protected fun showAndClose(show: (Activity, GarsavanAdsShowCallback) -> Unit, activity: Activity = activity()) =
        Recorder().also { shown ->
            show(activity, shown)
            // Clicks Close only after the revenue callback, then waits for onAdHidden.
            waitUntil("the show") { "onAdRevenuePaid" in shown.names }
            click(activity, "Close")
            waitUntil("the close") { "onAdHidden" in shown.names }
        }

    /**
     * Clicks the one view of the activity that shows this text, or has it as content description.
     */
    protected fun click(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(
            found, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION
        )
        // findViewsWithText matches any text or description that contains this text, ignoring
        // case. single() throws NoSuchElementException when nothing matches and
        // IllegalArgumentException when more than one view does.
        found.single().performClick()
    }
}
