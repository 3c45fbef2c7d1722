package fr.calmevex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Pont Garmin Connect IQ, exposé à Flutter sous la forme
 * d'un `MethodChannel` (commandes) et d'un `EventChannel` (statut
 * de connexion + messages entrants de la montre).
 *
 * L'API native ne dialogue qu'avec des valeurs simples ; la montre
 * reçoit la commande texte telle quelle.
 *
 * Convention d'erreur : `result.error(code, ...)` avec
 * INVALID_ID, INVALID_COMMAND, NOT_CONNECTED, DEVICE_NOT_FOUND,
 * SERVICE_ERROR ou le nom de l'erreur d'initialisation du SDK.
 */
class ConnectIqBridge(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val methods = MethodChannel(messenger, CHANNEL)
    private val events = EventChannel(messenger, EVENT_CHANNEL)
    private val main = Handler(Looper.getMainLooper())

    // Une seule instance SDK, obtenue et initialisée paresseusement.
    private var connectIq: ConnectIQ? = null
    private var device: IQDevice? = null
    private var ready = false
    private val waiting = mutableListOf<(String?) -> Unit>()
    private var sink: EventChannel.EventSink? = null
    private val watchApp = IQApp(WATCH_APP_ID)

    init {
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    // ── SDK ───────────────────────────────────────────────────

    private fun whenReady(done: (error: String?) -> Unit) {
        if (ready) {
            done(null)
            return
        }
        waiting.add(done)
        // An initialization is already pending, so the callback stays queued until onSdkReady or
        // onInitializeError flushes it.
        if (connectIq != null) return
        val iq = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS)
        connectIq = iq
        try {
            iq.initialize(context, false, object : ConnectIQ.ConnectIQListener {
                override fun onSdkReady() {
                    ready = true
                    flush(null)
                }
                override fun onInitializeError(errStatus: ConnectIQ.IQSdkErrorStatus) {
                    // Dropping the instance lets the next whenReady call retry initialization from
                    // scratch.
                    connectIq = null
                    flush(errStatus.name)
                }
                // After a shutdown the next whenReady call initializes again, and nothing queued
                // is flushed here.
                override fun onSdkShutDown() {
                    ready = false
                    connectIq = null
                }
            })
        } catch (e: Exception) {
            // initialize can throw synchronously, so queued callbacks then receive SERVICE_ERROR
            // instead of waiting forever.
            connectIq = null
            flush("SERVICE_ERROR")
        }
    }

    private fun flush(error: String?) {
        // Copy then clear, so callbacks queued while these run start a fresh batch and none runs
        // twice. They always run on the main looper.
        val pending = waiting.toList()
        waiting.clear()
        main.post { pending.forEach { it(error) } }
    }

    // ── MethodChannel (Flutter → natif) ───────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "devices" -> whenReady { error ->
                if (error != null) return@whenReady fail(result, error)
                guarded(result) {
                    val iq = connectIq!!
                    reply(result, iq.knownDevices.map {
                        mapOf(
                            "id" to it.deviceIdentifier.toString(),
                            "name" to (it.friendlyName ?: "Montre Garmin"),
                            "connected" to (statusOf(iq, it) == IQDevice.IQDeviceStatus.CONNECTED),
                        )
                    })
                }
            }

            "connect" -> {
                // A missing or non-numeric id fails with INVALID_ID before the SDK is touched.
                val id = call.argument<String>("id")?.toLongOrNull()
                    ?: return fail(result, "INVALID_ID")
                whenReady { error ->
                    if (error != null) return@whenReady fail(result, error)
                    guarded(result) { connect(id, result) }
                }
            }

            "open" -> withDevice(result) { iq, target ->
                iq.openApplication(target, watchApp) { _, _, status ->
                    reply(result, status.name)
                }
            }

            "send" -> {
                val command = call.argument<String>("command")
                    ?: return fail(result, "INVALID_COMMAND")
                withDevice(result) { iq, target ->
                    iq.sendMessage(target, watchApp, command) { _, _, status ->
                        reply(result, status.name)
                    }
                }
            }

            "disconnect" -> {
                release()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun connect(id: Long, result: MethodChannel.Result) {
        val iq = connectIq!!
        val target = iq.knownDevices.firstOrNull { it.deviceIdentifier == id }
            ?: return fail(result, "DEVICE_NOT_FOUND")
        // Only one device is followed at a time, so the previous subscriptions are dropped first.
        release()
        device = target
        iq.registerForDeviceEvents(target) { _, status -> emitStatus(status) }
        iq.registerForAppEvents(target, watchApp) { _, _, list, status ->
            if (status != ConnectIQ.IQMessageStatus.SUCCESS) return@registerForAppEvents
            // Les payloads de la montre sont convertis en valeurs
            // acceptées par le codec Flutter.
            list.forEach { message ->
                emit(mapOf("type" to "message", "payload" to plain(message)))
            }
        }
        // Send the current state at once so Flutter does not have to wait for a device event to
        // learn it. A null status goes out as UNKNOWN.
        emitStatus(statusOf(iq, target))
        reply(result, null)
    }

    private fun withDevice(
        result: MethodChannel.Result,
        action: (ConnectIQ, IQDevice) -> Unit,
    ) {
        val iq = connectIq
        val target = device
        // There is no lazy initialization here, so open and send need an earlier successful
        // connect.
        if (!ready || iq == null || target == null) return fail(result, "NOT_CONNECTED")
        guarded(result) { action(iq, target) }
    }

    private fun release() {
        val iq = connectIq
        val target = device
        if (iq != null && target != null) {
            // Cleared before unregistering, so a failing unregister still leaves no device
            // selected.
            device = null
            try {
                iq.unregisterForApplicationEvents(target, watchApp)
                iq.unregisterForDeviceEvents(target)
            } catch (_: Exception) {
                // Désabonnement best-effort : l'erreur est ignorée.
            }
        }
    }

    fun dispose() {
        release()
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // Shutdown is only called on a ready SDK, and a pending initialization just loses its
        // reference.
        if (ready) {
            try {
                connectIq?.shutdown(context)
            } catch (_: Exception) {
                // Arrêt best-effort : rien à rappeler, on jette la référence.
            }
        }
        ready = false
        connectIq = null
    }

    // ── EventChannel (natif → Flutter) ────────────────────────

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only one listener is kept, and a new listen replaces the previous sink.
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    private fun emitStatus(status: IQDevice.IQDeviceStatus?) {
        emit(mapOf("type" to "status", "status" to (status ?: IQDevice.IQDeviceStatus.UNKNOWN).name))
    }

    private fun emit(event: Map<String, Any?>) {
        // The sink is read when the post runs, so events queued before a cancel are dropped.
        main.post { sink?.success(event) }
    }

    // ── Helpers ───────────────────────────────────────────────

    private fun statusOf(iq: ConnectIQ, target: IQDevice): IQDevice.IQDeviceStatus? =
        try {
            iq.getDeviceStatus(target)
        } catch (e: Exception) {
            // En cas d'erreur du service, l'état est considéré inconnu.
            null
        }

    // Le codec StandardMessageCodec n'accepte que les scalaires +
    // List/Map de clés String. Les valeurs reçues du SDK Garmin sont
    // converties récursivement ; le reste devient une chaîne.
    private fun plain(value: Any?): Any? = when (value) {
        // For example, a Float 1.5f becomes the Double 1.5, and a map key 7 becomes "7".
        null -> null
        is String, is Boolean, is Int, is Long, is Double -> value
        is Number -> value.toDouble()
        is Map<*, *> -> value.entries.associate { (k, v) ->
            k.toString() to plain(v)
        }
        is List<*> -> value.map { plain(it) }
        else -> value.toString()
    }

    /** Exécute une action Garmin et remonte une exception comme
     *  SERVICE_ERROR : le SDK peut lever de façon synchrone, et
     *  l'appel de plateforme côté Dart doit tout de même recevoir
     *  une réponse. */
    private inline fun guarded(result: MethodChannel.Result, action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            fail(result, "SERVICE_ERROR", e.message)
        }
    }

    private fun reply(result: MethodChannel.Result, value: Any?) {
        // Replies and errors go through the main looper whichever thread the SDK callback uses.
        main.post { result.success(value) }
    }

    private fun fail(result: MethodChannel.Result, code: String, message: String? = null) {
        main.post { result.error(code, message, null) }
    }

    companion object {
        private const val CHANNEL = "calmevex/connectiq"
        private const val EVENT_CHANNEL = "calmevex/connectiq/events"

        // Identifiant de l'app montre sur Connect IQ.
        const val WATCH_APP_ID = "YOUR_CONNECT_IQ_APP_ID"
    }
}
