/*
 * Exercises the Connect IQ bridge through MainActivity under Robolectric, playing the Dart side by
 * calling the handlers the activity registers on its engine's messenger. Before each test, start()
 * resets the ConnectIQ companion state, launches the activity and subscribes to the event stream,
 * so every emitted event lands in events. Method calls go through call(), which idles the main
 * looper before returning. Watch-side actions (say, changeStatus) need an explicit idle() before
 * events are checked. ConnectIQ.watches and initError live in a companion object and persist
 * across tests unless reset.
 */
package fr.calmevex.app

import android.os.Looper
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus.NOT_CONNECTED
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ConnectIqBridgeTest {
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Read afresh on each use from the current activity's engine, so after start() runs again it
     * reaches the new activity's messenger.
     */
    private val handlers get() = app.get().flutterEngine!!.dartExecutor.binaryMessenger.handlers
    /**
     * The non-null cast throws if nothing is registered under the events channel name.
     */
    private val stream get() = handlers["calmevex/connectiq/events"] as EventChannel.StreamHandler
    /**
     * Receives every event after onListen; tests clear it to ignore events caused by setup steps.
     */
    private val events = mutableListOf<Any?>()
    /**
     * Starts CONNECTED, since that is IQDevice's default status.
     */
    private val fenix = IQDevice(1001, "Fenix 7")
    /**
     * A watch with no name; the devices test expects the bridge to report it as "Montre Garmin".
     */
    private val other = IQDevice(1002, null)

    @Before
    fun start() {
        // Clearing before adding matters when start() runs twice in one test: the second run still
        // leaves exactly 2 watches, not 4.
        ConnectIQ.initError = null
        ConnectIQ.watches.apply { clear(); add(fenix); add(other) }
        // create() runs FlutterActivity's onCreate, which builds the engine and passes it to
        // configureFlutterEngine, where the channels are registered.
        app = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        // Subscribing before any call lets the status event that connect emits be captured.
        stream.onListen(null) { events += it }
    }

    /** Calls the method as the Dart side would, and gives the answer once the main looper is idle. */
    private fun call(method: String, vararg arguments: Pair<String, Any?>): Any? {
        // Sentinel, distinct from the null that successful calls such as connect return, so a
        // handler that never answers is visible.
        var answer: Any? = "no answer"
        (handlers["calmevex/connectiq"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                // Only the code is kept, so tests compare against strings like "error
                // NOT_CONNECTED".
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
                override fun notImplemented() { answer = "not implemented" }
            })
        // Idling runs whatever was posted to the main looper, so an answer delivered from there is
        // set before returning.
        idle()
        return answer
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Build the event maps the bridge is expected to emit for status changes and watch messages.
     */
    private fun status(name: String) = mapOf("type" to "status", "status" to name)
    private fun message(payload: Any?) = mapOf("type" to "message", "payload" to payload)
    /**
     * The values form a single message list; saying "hello", "bye" is expected to give two
     * separate message events, one per element.
     */
    private fun say(watch: IQDevice, vararg values: Any) = ConnectIQ.appSends(watch, ConnectIqBridge.WATCH_APP_ID, values.toList())
    /**
     * Drops the CONNECTED status event that connect emits, so later assertions see only what
     * follows.
     */
    private fun connectFenix() = call("connect", "id" to "1001").also { events.clear() }

    @Test
    fun startRegistersBothChannels() {
        assertEquals(R.style.LaunchTheme, shadowOf(app.get()).callGetThemeResId())
        assertEquals(setOf("calmevex/connectiq", "calmevex/connectiq/events"), handlers.keys)
    }

    @Test
    fun devicesListsThePairedWatches() {
        // other becomes NOT_CONNECTED while fenix keeps its default CONNECTED; ids are expected as
        // strings of the Long.
        ConnectIQ.changeStatus(other, NOT_CONNECTED)
        assertEquals(listOf(
            mapOf("id" to "1001", "name" to "Fenix 7", "connected" to true),
            mapOf("id" to "1002", "name" to "Montre Garmin", "connected" to false),
        ), call("devices"))
    }

    @Test
    fun connectAnswersAndEmitsTheCurrentStatus() {
        assertNull(call("connect", "id" to "1001"))
        assertEquals(listOf(status("CONNECTED")), events)
    }

    @Test
    fun openAnswersTheOpenStatus() {
        connectFenix()
        assertEquals("APP_OPENED", call("open"))
    }

    @Test
    fun sendDeliversTheCommandAsIs() {
        connectFenix()
        // The command must reach the watch unchanged, as its only received element.
        assertEquals("SUCCESS", call("send", "command" to "start 5 min"))
        assertEquals(listOf<Any>("start 5 min"), fenix.received)
    }

    @Test
    fun watchMessagesAndStatusChangesBecomeEvents() {
        connectFenix()
        say(fenix, "hello", "bye")
        ConnectIQ.changeStatus(fenix, NOT_CONNECTED)
        idle()
        // Messages come first in their list order, then the status change.
        assertEquals(listOf(message("hello"), message("bye"), status("NOT_CONNECTED")), events)
    }

    @Test
    fun disconnectStopsFollowingTheWatch() {
        connectFenix()
        assertNull(call("disconnect"))
        say(fenix, "hello")
        ConnectIQ.changeStatus(fenix, NOT_CONNECTED)
        idle()
        assertEquals(emptyList<Any>(), events)
        // After disconnect, open is refused exactly as before any connect.
        assertEquals("error NOT_CONNECTED", call("open"))
    }

    @Test
    fun closeDisposesTheBridgeAndANewStartInitialisesAgain() {
        connectFenix()
        // Keeps the old messenger's map, since the handlers getter would re-read from the
        // destroyed activity.
        val messenger = handlers
        app.pause().stop().destroy()
        // Destroying runs cleanUpFlutterEngine, which must unregister both channels.
        assertEquals(emptySet<String>(), messenger.keys)
        // getInstance returns the single companion instance whatever the context, so this is the
        // object the bridge used.
        val sdk = ConnectIQ.getInstance(app.get(), ConnectIQ.IQConnectType.WIRELESS)
        assertFalse(sdk.initialized)
        start()
        assertEquals(2, (call("devices") as List<*>).size)
        // initialized is checked only after the devices call, so initialising on first use after
        // the restart also passes.
        assertTrue(sdk.initialized)
    }

    @Test
    fun badCallsAndCallsBeforeAConnectAreRefused() {
        // Missing id, non-numeric id, and a number matching no paired watch are each refused.
        assertEquals("error INVALID_ID", call("connect"))
        assertEquals("error INVALID_ID", call("connect", "id" to "abc"))
        assertEquals("error DEVICE_NOT_FOUND", call("connect", "id" to "9"))
        assertEquals("error INVALID_COMMAND", call("send"))
        assertEquals("not implemented", call("vibrate"))
        assertEquals("error NOT_CONNECTED", call("open"))
        // Without a prior connect, both open and send fail with NOT_CONNECTED.
        assertEquals("error NOT_CONNECTED", call("send", "command" to "start"))
        assertEquals(emptyList<Any>(), fenix.received)
    }

    @Test
    fun anInitErrorIsPassedOnAndTheNextCallInitialisesAgain() {
        ConnectIQ.initError = ConnectIQ.IQSdkErrorStatus.COMPANION_APP_MISSING
        assertEquals("error COMPANION_APP_MISSING", call("devices"))
        ConnectIQ.initError = null
        // After an init failure, the next call is expected to try initialising again rather than
        // keep the error.
        assertEquals(2, (call("devices") as List<*>).size)
    }

    @Test
    fun payloadsBecomePlainValues() {
        connectFenix()
        // Traced: key 7 becomes "7", 1.5f becomes 1.5, 'c' becomes "c", 2 and the nested map stay
        // as they are.
        say(fenix, mapOf(7 to listOf(1.5f, 2, 'c', mapOf("on" to true))))
        idle()
        assertEquals(listOf(message(mapOf("7" to listOf(1.5, 2, "c", mapOf("on" to true))))), events)
    }

    @Test
    fun noEventAfterTheListenerCancels() {
        connectFenix()
        say(fenix, "hello")
        // Cancelling before idle() means nothing reaches events, even though the watch spoke
        // before the cancel.
        stream.onCancel(null)
        idle()
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun connectingAnotherWatchDropsTheFirst() {
        connectFenix()
        // Connecting 1002 emits its own status event, which is cleared next.
        call("connect", "id" to "1002")
        events.clear()
        say(fenix, "hello")
        ConnectIQ.changeStatus(fenix, NOT_CONNECTED)
        idle()
        // Neither messages nor status changes from the first watch are followed any more.
        assertEquals(emptyList<Any>(), events)
    }
}
