package com.valmevia.xman.wear

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The phone-link service is the app's own: the phone writes its activity payload to one
 * characteristic and subscribes to heart-rate history on the other.
 */
internal val PHONE_LINK_SERVICE: UUID = UUID.fromString("8307eb7d-f007-46dd-9ef3-d725d50f586d")
internal val PHONE_ACTIVITY_PAYLOAD: UUID = UUID.fromString("8307eb7e-f007-46dd-9ef3-d725d50f586d")
internal val HEART_RATE_HISTORY: UUID = UUID.fromString("8307eb7f-f007-46dd-9ef3-d725d50f586d")

/**
 * Makes the watch a Bluetooth LE heart-rate sensor that an ergometer can pair with, and carries
 * the phone's activity payloads in and heart-rate history out over the same GATT server.
 */
@SuppressLint("MissingPermission")
class ErgHeartRateBroadcaster(
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val onPhoneMetrics: (Double, Double?, Long, Boolean, Boolean, Long, SportType?, Int, Boolean) -> Unit,
) {
    var running = false
        private set

    private var server: BluetoothGattServer? = null
    // Copy-on-write sets iterate over a snapshot, so a device leaving while notify() loops over
    // them does not break the loop. Duplicate adds are ignored.
    private val connectedDevices = CopyOnWriteArraySet<BluetoothDevice>()
    private val heartRateSubscribers = CopyOnWriteArraySet<BluetoothDevice>()
    private val historySubscribers = CopyOnWriteArraySet<BluetoothDevice>()

    // Each notifying characteristic carries a configuration descriptor so that clients can
    // subscribe.
    private val heartRateMeasurement = notifyingCharacteristic(HEART_RATE_MEASUREMENT)
    private val heartRateHistory = notifyingCharacteristic(HEART_RATE_HISTORY)
    private val heartRateService = BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(heartRateMeasurement) }
    private val phoneLinkService = BluetoothGattService(PHONE_LINK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply {
            // Writes with or without response are both accepted; a response is sent only when the
            // client asks for one.
            addCharacteristic(
                BluetoothGattCharacteristic(
                    PHONE_ACTIVITY_PAYLOAD,
                    BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                ),
            )
            addCharacteristic(heartRateHistory)
        }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            onStatus("ERG advertising failed")
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            // A GATT server takes one service at a time, so the phone link follows the heart rate.
            if (service.uuid == HEART_RATE_SERVICE) server?.addService(phoneLinkService)
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Set semantics: a repeated connect of the same device is counted once.
                connectedDevices += device
                onStatus("ERG connected")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedDevices -= device
                heartRateSubscribers -= device
                historySubscribers -= device
                // Reported only when the last client has gone and broadcasting is still on.
                if (running && connectedDevices.isEmpty()) onStatus("ERG left • broadcasting HR")
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Descriptors of other characteristics are still acknowledged but change no
            // subscription.
            val subscribers = when (descriptor.characteristic.uuid) {
                HEART_RATE_MEASUREMENT -> heartRateSubscribers
                HEART_RATE_HISTORY -> historySubscribers
                else -> null
            }
            // Any other value, such as the disable value, removes the device.
            if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribers?.add(device)
            } else {
                subscribers?.remove(device)
            }
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // A payload that does not decode is dropped, but it is still acknowledged below.
            if (characteristic.uuid == PHONE_ACTIVITY_PAYLOAD) {
                decodePhoneActivityPayload(value)?.let {
                    onPhoneMetrics(
                        it.distanceMeters,
                        it.speedMps,
                        it.sessionId,
                        it.active,
                        it.paused,
                        it.durationMs,
                        it.sportType,
                        it.requestedSequence,
                        it.finalizeHeartRate,
                    )
                }
            }
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }
    }

    private val bluetoothManager get() = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    fun start() {
        if (running) return
        val manager = bluetoothManager
        val adapter = manager?.adapter
        if (adapter == null) {
            onStatus("ERG: no Bluetooth")
            return
        }
        // A disabled adapter yields no advertiser, so it is reported as off.
        val advertiser = adapter.takeIf { it.isEnabled }?.bluetoothLeAdvertiser
        if (advertiser == null) {
            onStatus("ERG: Bluetooth off")
            return
        }
        // Only the heart-rate service is added here; onServiceAdded chains the phone-link service
        // after it.
        server = manager.openGattServer(context, serverCallback)?.apply { addService(heartRateService) }
        advertiser.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build(),
            advertiseCallback,
        )
        running = true
        onStatus("ERG: broadcasting HR")
    }

    fun stop() {
        if (!running) return
        // Advertising stops only when given the same callback instance that started it.
        bluetoothManager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        server?.close()
        server = null
        // Closing the server drops every client, so subscriptions are cleared and must be renewed
        // after a restart.
        connectedDevices.clear()
        heartRateSubscribers.clear()
        historySubscribers.clear()
        running = false
        onStatus("ERG HR broadcast off")
    }

    // Examples: 130 gives [0x00, 0x82]; 300 gives [0x01, 0x2C, 0x01].
    fun updateHeartRate(bpm: Int) {
        // Flag bit 0 marks a 16-bit value, needed only above 255 bpm.
        val value = if (bpm > 255) {
            byteArrayOf(0x01, bpm.toByte(), (bpm shr 8).toByte())
        } else {
            byteArrayOf(0x00, bpm.toByte())
        }
        notify(heartRateMeasurement, heartRateSubscribers, value)
    }

    /**
     * Each sample is session id (8 bytes), sequence (4), time (8) and bpm (2), little-endian like
     * the phone's payload.
     */
    fun sendHeartRateHistory(samples: List<HelperHeartRateSample>) {
        // One 22-byte notification per sample; bpm is narrowed to a short.
        samples.forEach { sample ->
            val value = ByteBuffer.allocate(8 + 4 + 8 + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(sample.sessionId)
                .putInt(sample.sequence)
                .putLong(sample.timestampMs)
                .putShort(sample.bpm.toShort())
                .array()
            notify(heartRateHistory, historySubscribers, value)
        }
    }

    private fun notify(
        characteristic: BluetoothGattCharacteristic,
        subscribers: Set<BluetoothDevice>,
        value: ByteArray,
    ) {
        // Without a server, nothing is sent.
        val server = server ?: return
        subscribers.forEach { device ->
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            server.notifyCharacteristicChanged(device, characteristic, false)
        }
    }

    // Permissions are 0: the value can be neither read nor written, only notified.
    private fun notifyingCharacteristic(uuid: UUID) = BluetoothGattCharacteristic(
        uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        0,
    ).apply {
        // The descriptor is readable and writable so that clients can subscribe and check their
        // subscription.
        addDescriptor(
            BluetoothGattDescriptor(
                CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
    }
}
