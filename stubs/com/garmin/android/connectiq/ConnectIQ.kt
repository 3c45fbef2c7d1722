// Stand-in for Garmin's Connect IQ companion SDK (not Garmin's code), written from the bridge's calls,
// with plain stand-in watches behind it: the watches paired with the phone, whose status changes and
// app messages reach the listeners registered for them.
package com.garmin.android.connectiq

import android.content.Context

class IQApp(val applicationId: String)

/** A stand-in watch: its id, its name or none, its connection status and the messages it received. */
class IQDevice(
    val deviceIdentifier: Long,
    val friendlyName: String?,
    var status: IQDeviceStatus = IQDeviceStatus.CONNECTED,
) {
    val received = mutableListOf<Any>()

    enum class IQDeviceStatus { CONNECTED, NOT_CONNECTED, UNKNOWN }
}

class ConnectIQ private constructor() {
    enum class IQConnectType { WIRELESS }
    enum class IQSdkErrorStatus { COMPANION_APP_MISSING }
    enum class IQMessageStatus { SUCCESS, FAILURE_DEVICE_NOT_CONNECTED }
    enum class IQOpenApplicationStatus { APP_OPENED, DEVICE_NOT_CONNECTED }

    interface ConnectIQListener {
        fun onSdkReady()
        fun onInitializeError(errStatus: IQSdkErrorStatus)
        fun onSdkShutDown()
    }

    fun interface IQDeviceEventListener {
        fun onDeviceStatusChanged(device: IQDevice, status: IQDevice.IQDeviceStatus)
    }

    fun interface IQApplicationEventListener {
        fun onMessageReceived(device: IQDevice, app: IQApp, message: List<Any>, status: IQMessageStatus)
    }

    fun interface IQOpenApplicationListener {
        fun onOpenApplicationResponse(device: IQDevice, app: IQApp, status: IQOpenApplicationStatus)
    }

    fun interface IQSendMessageListener {
        fun onMessageStatus(device: IQDevice, app: IQApp, status: IQMessageStatus)
    }

    private var listener: ConnectIQListener? = null
    private val deviceListeners = mutableMapOf<Long, IQDeviceEventListener>()
    private val appListeners = mutableMapOf<Pair<Long, String>, IQApplicationEventListener>()
    var initialized = false
        private set

    val knownDevices: List<IQDevice> get() = watches.toList()

    fun initialize(context: Context, autoUI: Boolean, listener: ConnectIQListener) {
        this.listener = listener
        initialized = initError == null
        initError?.let { listener.onInitializeError(it) } ?: listener.onSdkReady()
    }

    fun shutdown(context: Context) {
        initialized = false
        deviceListeners.clear()
        appListeners.clear()
        listener?.onSdkShutDown()
    }

    fun getDeviceStatus(device: IQDevice) = device.status

    fun registerForDeviceEvents(device: IQDevice, listener: IQDeviceEventListener) {
        deviceListeners[device.deviceIdentifier] = listener
    }

    fun unregisterForDeviceEvents(device: IQDevice) {
        deviceListeners.remove(device.deviceIdentifier)
    }

    fun registerForAppEvents(device: IQDevice, app: IQApp, listener: IQApplicationEventListener) {
        appListeners[device.deviceIdentifier to app.applicationId] = listener
    }

    fun unregisterForApplicationEvents(device: IQDevice, app: IQApp) {
        appListeners.remove(device.deviceIdentifier to app.applicationId)
    }

    private fun connected(device: IQDevice) = device.status == IQDevice.IQDeviceStatus.CONNECTED

    fun openApplication(device: IQDevice, app: IQApp, listener: IQOpenApplicationListener) =
        listener.onOpenApplicationResponse(device, app,
            if (connected(device)) IQOpenApplicationStatus.APP_OPENED else IQOpenApplicationStatus.DEVICE_NOT_CONNECTED)

    fun sendMessage(device: IQDevice, app: IQApp, message: Any, listener: IQSendMessageListener) {
        if (connected(device)) device.received.add(message)
        listener.onMessageStatus(device, app,
            if (connected(device)) IQMessageStatus.SUCCESS else IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED)
    }

    companion object {
        private val instance = ConnectIQ()

        /** The watches paired with the phone. */
        val watches = mutableListOf<IQDevice>()

        /** When set, initialize fails with this status (Garmin's phone app missing, say). */
        var initError: IQSdkErrorStatus? = null

        fun getInstance(context: Context, type: IQConnectType) = instance

        /** The watch's connection status changes. */
        fun changeStatus(device: IQDevice, status: IQDevice.IQDeviceStatus) {
            device.status = status
            instance.deviceListeners[device.deviceIdentifier]?.onDeviceStatusChanged(device, status)
        }

        /** The watch's app [appId] sends [message] to the phone. */
        fun appSends(device: IQDevice, appId: String, message: List<Any>) {
            instance.appListeners[device.deviceIdentifier to appId]
                ?.onMessageReceived(device, IQApp(appId), message, IQMessageStatus.SUCCESS)
        }
    }
}
