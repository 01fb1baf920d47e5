package com.valmevia.xman.wear

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(shadows = [RecordingGattServer::class])
class BluetoothTest : WatchTest() {
    /**
     * The configuration descriptor is needed, or onServicesDiscovered reports no heart rate.
     */
    private val measurement = BluetoothGattCharacteristic(HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE)) }

    /** Picks the belt in Settings, starts recording and lets the belt be found and connect. */
    private fun recordWithBelt(): BluetoothGatt {
        grantAll()
        val adapter = bluetoothAdapter()
        launch()
        click(R.id.setupSettingsButton)
        click(R.id.heartRateSourceButton)
        // After the click the belt is the source, and the button offers the way back.
        assertEquals("USE WATCH HR" to "HR: HR belt selected", text(R.id.heartRateSourceButton) to text(R.id.heartRateSourceText))
        click(R.id.settingsBackButton)
        startStandalone("Extras")
        assertEquals("HR: Searching for belt…", text(R.id.heartRateSourceText))
        val belt = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF").also { shadowOf(it).setName("Strap") }
        // single() also proves that only one scan was started.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(belt, null, -50, 0L))
        // Exactly one connection comes from the scan result.
        val gatt = shadowOf(belt).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(measurement) },
        )
        shadowOf(gatt).allowCharacteristicNotification(measurement)
        // The connection leads to discovery and subscription; the status carries the name "Strap".
        shadowOf(gatt).notifyConnection(belt.address)
        idle()
        assertEquals("HR: Belt Strap connected", text(R.id.heartRateSourceText))
        return gatt
    }

    private fun measure(gatt: BluetoothGatt, vararg value: Int) {
        // Calls the value overload directly.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, ByteArray(value.size) { value[it].toByte() })
        idle()
    }

    @Test
    fun heartRateBeltFeedsTheDashboardAndIsLockedWhileRecording() {
        val gatt = recordWithBelt()
        measure(gatt, 0x00, 120)
        assertEquals("120", text(R.id.heartRateValue))
        // While recording, the source cannot be changed, and the choice survives a relaunch.
        click(R.id.backButton)
        click(R.id.heartRateSourceButton)
        assertEquals("Stop the activity before changing HR source", ShadowToast.getTextOfLatestToast())
        assertEquals("USE WATCH HR", text(R.id.heartRateSourceButton))
        launch()
        assertEquals("USE WATCH HR", text(R.id.heartRateSourceButton))
    }

    @Test
    fun heartRateMeasurementForms() {
        val gatt = recordWithBelt()
        // Flag 0x01 with 0x2C, 0x01 reads 0x012C = 300.
        measure(gatt, 0x01, 0x2C, 0x01)
        assertEquals("300", text(R.id.heartRateValue))
        measure(gatt, 0x00, 72)
        assertEquals("72", text(R.id.heartRateValue))
        // A zero reading is ignored, so 72 stays.
        measure(gatt, 0x00, 0)
        assertEquals("72", text(R.id.heartRateValue))
    }

    @Test
    fun ergBroadcastAdvertisesAndNotifiesHeartRate() {
        grantAll()
        val adapter = bluetoothAdapter()
        launch()
        click(R.id.setupSettingsButton)
        click(R.id.ergHeartRateButton)
        assertEquals("STOP ERG HR" to "ERG: broadcasting HR", text(R.id.ergHeartRateButton) to text(R.id.ergHeartRateStatusText))
        assertTrue(ParcelUuid(HEART_RATE_SERVICE) in shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
        val server = subscribedErgServer(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT)
        assertEquals("ERG connected", text(R.id.ergHeartRateStatusText))
        click(R.id.settingsBackButton)
        startStandalone("Extras")
        heartRate(130)
        // 130 fits in 8 bits, so the flag is 0 and the value is two bytes.
        assertArrayEquals(byteArrayOf(0, 130.toByte()), notified(server, HEART_RATE_MEASUREMENT).single())
        launch()
        assertEquals("STOP ERG HR", text(R.id.ergHeartRateButton))
    }

    @Test
    fun ergButtonAsksForPermissionsFirst() {
        bluetoothAdapter()
        launch()
        click(R.id.setupSettingsButton)
        click(R.id.ergHeartRateButton)
        // Without grants the button requests the advertise permission and broadcasting stays off.
        assertTrue(Manifest.permission.BLUETOOTH_ADVERTISE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals("SEND HR TO ERG" to "ERG HR broadcast off", text(R.id.ergHeartRateButton) to text(R.id.ergHeartRateStatusText))
    }

    @Test
    fun ergLinkCarriesThePhonePayloadIn() {
        grantAll()
        bluetoothAdapter()
        launch()
        click(R.id.helperButton)
        val server = subscribedErgServer(PHONE_LINK_SERVICE, HEART_RATE_HISTORY)
        val payloadCharacteristic = server.getService(PHONE_LINK_SERVICE).getCharacteristic(PHONE_ACTIVITY_PAYLOAD)
        fun phoneWrites(value: ByteArray) {
            // requestId 2 with responseNeeded true.
            assertTrue(shadowOf(server).notifyOnCharacteristicWriteRequest(ERGOMETER, 2, payloadCharacteristic, false, true, 0, value))
            idle()
        }
        phoneWrites(payload(9, flags = 1, sport = SportType.SURF))
        assertEquals("Wind • watch GPS + HR • phone linked", text(R.id.statusText))
        heartRate(110)
        heartRate(111)
        phoneWrites(payload(9, flags = 1, sequence = 0))
        // Byte 20 is the low byte of bpm (8 + 4 + 8). Two live notifications come first, then a
        // replay from sequence 0.
        assertEquals(listOf(110, 111, 110, 111), notified(server, HEART_RATE_HISTORY).map { it[20].toInt() })
    }
}
