package com.valmevia.xman.wear

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID

/**
 * Standard Bluetooth SIG UUIDs: the Heart Rate service, its Heart Rate Measurement characteristic
 * and the Client Characteristic Configuration descriptor that turns notifications on.
 */
internal val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
internal val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
internal val CLIENT_CHARACTERISTIC_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * A Bluetooth LE heart-rate belt: scans for the Heart Rate service, connects to the first belt
 * found and reports every measurement it notifies. The permissions come from requiredPermissions().
 */
@SuppressLint("MissingPermission")
class BleHeartRateBelt(
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val onHeartRate: (Int) -> Unit,
) {
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results already queued after stopScan() find scanner null and are ignored, so only
            // the first belt found gets a connection.
            if (scanner == null) return
            stopScan()
            onStatus("Connecting…")
            // autoConnect is false, so this is one direct connection attempt rather than a
            // background wait for the belt.
            gatt = result.device.connectGatt(context, false, gattCallback)
        }

        override fun onScanFailed(errorCode: Int) {
            scanner = null
            onStatus("Belt scan failed")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Notifications can only be switched on once discovery finishes in
                // onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                // A late disconnect from an older connection must not clear a newer one, so the
                // field is cleared only when it is this same GATT.
                if (this@BleHeartRateBelt.gatt == gatt) this@BleHeartRateBelt.gatt = null
                onStatus("Belt disconnected")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val measurement = gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT)
            val configuration = measurement?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION)
            // Both the descriptor and the local notification switch are required; without either,
            // no measurement ever arrives.
            if (configuration == null || !gatt.setCharacteristicNotification(measurement, true)) {
                onStatus("Belt has no heart rate")
                return
            }
            // setCharacteristicNotification only routes notifications locally; writing this
            // descriptor is what makes the belt start sending.
            @Suppress("DEPRECATION")
            configuration.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(configuration)
            onStatus(gatt.device.name?.let { "Belt $it connected" } ?: "Belt connected")
        }

        // Older Android calls this overload, which forwards to the value overload so parsing lives
        // in one place.
        @Deprecated("Called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            characteristic.value?.let { onCharacteristicChanged(gatt, characteristic, it) }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // Fewer than two bytes cannot hold the flags byte and a value.
            if (characteristic.uuid != HEART_RATE_MEASUREMENT || value.size < 2) return
            // Bit 0 of the flags says whether the value is 16-bit little-endian or 8-bit.
            val bpm = if (value[0].toInt() and 0x01 != 0 && value.size >= 3) {
                (value[1].toInt() and 0xff) or ((value[2].toInt() and 0xff) shl 8)
            } else {
                // Also taken when the flag says 16 bits but only two bytes arrived.
                value[1].toInt() and 0xff
            }
            // Example: [0x01, 0x2C, 0x01] reads 0x012C = 300 bpm. A zero reading is dropped, so
            // the last value stays shown.
            if (bpm > 0) onHeartRate(bpm)
        }
    }

    fun scanAndConnect() {
        // At most one scan or connection exists at a time.
        if (scanner != null || gatt != null) return
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null) {
            onStatus("No Bluetooth")
            return
        }
        val leScanner = adapter.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (leScanner == null) {
            onStatus("Bluetooth off")
            return
        }
        // Set before startScan() because onScanResult ignores results while scanner is null.
        scanner = leScanner
        leScanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback,
        )
        onStatus("Searching for belt…")
    }

    fun disconnect() {
        stopScan()
        gatt?.run {
            disconnect()
            close()
        }
        // Cleared here rather than in the disconnect callback, so scanAndConnect() can start again
        // at once.
        gatt = null
    }

    private fun stopScan() {
        scanner?.stopScan(scanCallback)
        scanner = null
    }
}
