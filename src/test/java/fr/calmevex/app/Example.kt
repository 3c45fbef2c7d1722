/*
 * Launches MainActivity under Robolectric and drives it from the `calls` system property, a
 * semicolon-separated list of steps, printing each step, every answer and every event. The steps
 * pair, status and say act directly on the ConnectIQ companion's watches. Any other step becomes a
 * method call whose optional single "key=value" argument is passed as a string. The main looper is
 * idled after each step, and the activity is destroyed at the end to show which handlers remain.
 */
package fr.calmevex.app

import android.os.Looper
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQDevice
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric launches MainActivity as Android would, and this plays the Dart side from
 * the steps in the system property `calls` (see the README), printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        val handlers = app.get().flutterEngine!!.dartExecutor.binaryMessenger.handlers
        (handlers["calmevex/connectiq/events"] as EventChannel.StreamHandler)
            .onListen(null) { println("  event: $it") }
        val methods = handlers["calmevex/connectiq"] as MethodChannel.MethodCallHandler
        // Empty and blank steps are skipped, so a trailing ";" adds nothing and a missing property
        // runs no steps.
        for (step in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(" ", limit = 3)
            // Lazy, so steps without an id never parse words[1]; an unknown id throws
            // NoSuchElementException, which is caught below.
            val watch by lazy { ConnectIQ.watches.first { it.deviceIdentifier == words[1].toLong() } }
            try {
                when (words[0]) {
                    "pair" -> ConnectIQ.watches.add(IQDevice(words[1].toLong(), words.getOrNull(2)))
                    "status" -> ConnectIQ.changeStatus(watch, IQDevice.IQDeviceStatus.valueOf(words[2]))
                    "say" -> ConnectIQ.appSends(watch, ConnectIqBridge.WATCH_APP_ID, listOf(words[2]))
                    else -> {
                        // Appending "" guarantees a second element: "devices" gives ("devices",
                        // "") and hence no arguments.
                        val (method, argument) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
                        // "connect id=1001" gives key "id" and value "1001", always as a string.
                        val (key, value) = (argument.split("=", limit = 2) + "").let { it[0] to it[1] }
                        val arguments = if (key.isEmpty()) emptyMap() else mapOf(key to value)
                        methods.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                            override fun success(result: Any?) = println("  -> $result")
                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                                println("  -> error $errorCode${errorMessage?.let { ": $it" } ?: ""}")
                            override fun notImplemented() = println("  -> not implemented")
                        })
                    }
                }
            } catch (e: Exception) {
                // A failing step is printed and the run continues with the next one.
                println("  -> step failed: $e")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        app.pause().stop().destroy()
        // handlers is still the destroyed engine's map, so this shows what cleanup left
        // registered.
        println("after close, handlers left: ${handlers.keys}")
    }
}
