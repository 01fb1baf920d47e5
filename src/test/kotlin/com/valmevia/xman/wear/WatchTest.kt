/*
 * Base class that plays the watch's user, its sensors, GPS and the phone for the tests. Each
 * helper acts on a Robolectric shadow or on the in-process data layer, then runs the main looper
 * so MainActivity handles the effect before the test reads the screen. setUpWatch runs before each
 * test and registers the heart-rate and step sensors and enables GPS. launch must come before any
 * helper that reads activity, because controller is lateinit. Time passes only through advance.
 * Payload and Bluetooth helpers serve tests of the phone's wire format and the ERG broadcaster,
 * whose notifications RecordingGattServer keeps.
 */
package com.valmevia.xman.wear

import android.Manifest
import android.animation.ValueAnimator
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity as the watch's user, its sensors and the phone would. */
@RunWith(RobolectricTestRunner::class)
abstract class WatchTest {
    /**
     * A getter, so every use returns the current test's application.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * These same objects are registered with the sensor manager and used as event sources, so
     * listeners for these sensors receive the events the helpers send.
     */
    private val heartRateSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE)
    private val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    @Before
    fun setUpWatch() {
        // Frames take no time and animations end at once, so the watch's clock moves only as the
        // test advances it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        ValueAnimator.setDurationScale(0f)
        shadowOf(sensorManager).addSensor(heartRateSensor)
        shadowOf(sensorManager).addSensor(stepSensor)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    protected fun launch(): MainActivity {
        // setup() runs create, start, resume and makes the activity visible. idle then runs
        // whatever those steps queued.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /**
     * Permissions are checked when the activity asks for them, so tests call this before launch or
     * before starting a recording.
     */
    protected fun grantAll() = shadowOf(app).grantPermissions(*ALL_PERMISSIONS)

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * idleFor moves the main looper's clock forward and runs every task due within those seconds.
     */
    protected fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    protected fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Work posted by the click handler runs before the caller reads the screen.
        idle()
    }

    protected fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    protected fun shown(id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Clicks the sport grid's button whose label or description is [label]. */
    protected fun pick(label: String) {
        // first throws if no tile matches, so a wrong label fails the test right away.
        val grid = activity.findViewById<ViewGroup>(R.id.sportGrid)
        (0 until grid.childCount).map(grid::getChildAt)
            .first { it.contentDescription == label || (it as? TextView)?.text == label }
            .performClick()
        idle()
    }

    protected fun startStandalone(category: String, profile: String? = null) {
        click(R.id.standaloneButton)
        pick(category)
        // The subtype is picked from the same grid, after the category has replaced its tiles.
        profile?.let(::pick)
        click(R.id.startButton)
    }

    protected fun heartRate(bpm: Int) = sensor(heartRateSensor, bpm.toFloat())

    protected fun steps(total: Int) = sensor(stepSensor, total.toFloat())

    private fun sensor(sensor: Sensor, value: Float) {
        // The event carries a single value: bpm for heart rate, or the cumulative step total for
        // the step counter.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build(),
        )
        idle()
    }

    protected fun location(latitude: Double, longitude: Double, accuracy: Float = 5f, speed: Float? = null) {
        // Each fix comes 2 s after the previous one, and its time and elapsed realtime are read
        // from the clocks as advanced.
        advance(2)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                this.accuracy = accuracy
                // When speed is null, setSpeed is never called, so the location has no speed.
                speed?.let { this.speed = it }
                time = ShadowSystem.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        idle()
    }

    /** A swipe by (dx, dy) pixels on [view]. */
    protected fun swipe(view: View, dx: Float, dy: Float) {
        val start = SystemClock.uptimeMillis()
        // Down at (100, 100), then up 100 ms later shifted by dx and dy, with no moves in between.
        // A negative dx is a leftward swipe and a negative dy an upward one.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, 100f + dx, 100f + dy, 0))
        idle()
    }

    /** The phone writes a data item to the shared data layer. */
    protected fun phoneItem(path: String, fill: DataMap.() -> Unit) {
        // asPutDataRequest copies the map, and putDataItem posts the listener calls to the main
        // thread, so idle is what delivers them.
        Wearable.getDataClient(app).putDataItem(PutDataMapRequest.create(path).apply { dataMap.fill() }.asPutDataRequest())
        idle()
    }

    protected fun phoneItemPaths(): List<String> {
        var paths = emptyList<String>()
        // The success listener runs through the main thread, so paths is filled only once idle has
        // run it.
        Wearable.getDataClient(app).dataItems.addOnSuccessListener { items -> paths = items.map { it.uri.path!! } }
        idle()
        return paths
    }

    protected fun store() = WearActivityStore(app)

    /** The phone's activity payload in its versioned layout. */
    protected fun payload(sessionId: Long, flags: Int, sequence: Int = -1, sport: SportType? = null): ByteArray =
        ByteBuffer.allocate(if (sport == null) 34 else 35).order(ByteOrder.LITTLE_ENDIAN)
            .put(1).put(flags.toByte()).putLong(sessionId).putFloat(500f).putFloat(3f).putLong(30_000L)
            .putInt(0).putInt(sequence)
            .apply { sport?.let { put(it.toWearWireCode().toByte()) } }
            .array()

    protected fun bluetoothAdapter(): BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.also { shadowOf(it).setEnabled(true) }

    /** The GATT server that the ERG broadcaster opened, with a device subscribed to [characteristic]. */
    protected fun subscribedErgServer(service: UUID, characteristic: UUID): BluetoothGattServer {
        // The broadcaster is read from the activity, and its server from the broadcaster, both
        // through private fields by reflection.
        val server = ReflectionHelpers.getField<BluetoothGattServer>(
            ReflectionHelpers.getField<ErgHeartRateBroadcaster>(activity, "ergHeartRateBroadcaster"),
            "server",
        )
        val callback = shadowOf(server).gattServerCallback
        // The service is reported as added and ERGOMETER connects. It then writes the
        // notification-enable value to the characteristic's client configuration descriptor, as a
        // subscribing device would.
        callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(HEART_RATE_SERVICE))
        shadowOf(server).notifyConnection(ERGOMETER)
        callback.onDescriptorWriteRequest(
            ERGOMETER, 1,
            server.getService(service).getCharacteristic(characteristic).getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION),
            false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        )
        idle()
        return server
    }

    protected fun notified(server: BluetoothGattServer, characteristic: UUID): List<ByteArray> =
        Shadow.extract<RecordingGattServer>(server).notifications.filter { it.first == characteristic }.map { it.second }

    companion object {
        /**
         * A getter, so each use asks the default adapter for the device at this fixed address.
         */
        val ERGOMETER: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    }
}

/** Keeps what the watch's GATT server notifies, which Robolectric's own shadow lets go. */
@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
    /**
     * Each entry holds the characteristic's UUID and a copy of its value at the moment of the
     * call, so later changes to the characteristic don't alter what was recorded.
     */
    val notifications = mutableListOf<Pair<UUID, ByteArray>>()

    @Implementation
    @Suppress("DEPRECATION")
    fun notifyCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        confirm: Boolean,
    ): Boolean = notifications.add(characteristic.uuid to characteristic.value.copyOf())
}
