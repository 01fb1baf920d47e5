/*
 * Records a workout on a watch in one of two modes: a helper that records alongside an activity
 * run on the phone, or a standalone GPS recorder. Sensor, GPS, heart-rate-belt and Data Layer
 * callbacks all write into the same session fields: distance, steps, route points, heart-rate
 * samples and per-zone durations. While recording, a main-looper ticker re-renders the dashboard,
 * adds up zone time, publishes helper telemetry, checkpoints and saves runtime state. A standalone
 * stop saves the activity and opens a confirmation screen that auto-saves after a countdown. A
 * helper session is checkpointed and then finalized when the phone reports its activity has ended.
 * Runtime state is restored in onCreate so a recording survives the activity being recreated.
 */
package com.valmevia.xman.wear

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import java.util.UUID

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is itself the sensor, location, data and message listener. Every registration
 * passes this, so a single unregisterListener(this), removeUpdates(this) or removeListener(this)
 * call detaches all of that type at once.
 */
class MainActivity : ComponentActivity(),
    SensorEventListener,
    LocationListener,
    DataClient.OnDataChangedListener,
    MessageClient.OnMessageReceivedListener {

    /**
     * A null mode means the setup panel is showing and startSession refuses to run. HELPER follows
     * a phone-driven session. STANDALONE records from the watch's own GPS.
     */
    private enum class Mode { HELPER, STANDALONE }
    /**
     * Decides in registerLiveSources whether heart rate comes from the watch sensor or from
     * BleHeartRateBelt. The choice is kept in phone-settings preferences across restarts.
     */
    private enum class HeartRateSource { WATCH, BLE_BELT }

    private lateinit var sensorManager: SensorManager
    private lateinit var locationManager: LocationManager
    private lateinit var activityStore: WearActivityStore
    private lateinit var helperHeartRateBuffer: HelperHeartRateBuffer
    private lateinit var heartRateBelt: BleHeartRateBelt
    private lateinit var ergHeartRateBroadcaster: ErgHeartRateBroadcaster
    /**
     * The ticker and finish countdown run on the main looper. They can therefore touch views and
     * the same fields that background callbacks reach through runOnUiThread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var mode: Mode? = null
    private var selectedProfile = WearActivityProfile.CYCLE_XC
    /**
     * -1 means no phone session has been claimed. A positive id names the watch's checkpoint
     * record as "helper-<id>".
     */
    private var helperPhoneSessionId = -1L
    private var recording = false
    private var paused = false
    /**
     * startedAtMs, pausedAtMs and accumulatedPausedMs feed elapsedMillis. A startedAtMs of 0 means
     * nothing has started, and the elapsed time is then 0.
     */
    private var startedAtMs = 0L
    private var pausedAtMs = 0L
    private var accumulatedPausedMs = 0L
    private var distanceMeters = 0.0
    private var currentSpeedMps: Double? = null
    private var lastLocation: Location? = null
    /**
     * route and heartRates are vals, so they are emptied in place by removing from the end rather
     * than replaced. Snapshots copy them through a toString round trip, so later points do not
     * leak into a saved activity.
     */
    private val route = JSONArray()
    private val heartRates = JSONArray()
    private var maxHeartRate = DEFAULT_MAX_HEART_RATE
    private var restingHeartRate: Int? = null
    private var ageYears: Int? = null
    private var heightCm: Int? = null
    private var weightKg: Double? = null
    /**
     * The zone ranges are used only when their length equals WEAR_HEART_RATE_ZONE_COLORS.size.
     * Otherwise the zones are computed from maxHeartRate and restingHeartRate.
     */
    private var zoneMinimums = intArrayOf()
    private var zoneMaximums = intArrayOf()
    /**
     * Holds one millisecond counter per zone colour. Only the ticker adds to it, and reset,
     * beginHelperActivity and restore overwrite it.
     */
    private val zoneDurationsMs = LongArray(WEAR_HEART_RATE_ZONE_COLORS.size)
    /**
     * A value of 0 tells the ticker to set the reference time on its next run without adding any
     * zone time.
     */
    private var lastZoneTickAtMs = 0L
    private var heartRateBpm: Int? = null
    private var heartRateSource = HeartRateSource.WATCH
    private var heartRateSourceStatus = "Watch sensor"
    private var ergHeartRateBroadcastEnabled = false
    private var ergHeartRateStatus = "ERG HR broadcast off"
    private var helperDistanceMeters = 0.0
    private var helperSpeedMps: Double? = null
    private var helperPhoneActive = false
    private var helperPhonePaused = false
    /**
     * Becomes true once a positive phone session id has been claimed. It gates watch GPS in helper
     * mode, checkpoints, finalization and the helper branch of effectiveElapsedMillis.
     */
    private var helperActivitySeen = false
    private var helperDurationMs = 0L
    /**
     * This is the time the last phone packet was accepted. helperPhoneIsStale measures
     * PHONE_ACTIVITY_FRESH_MS from it.
     */
    private var lastPhoneActivityAtMs = 0L
    private var lastHelperCheckpointAtMs = 0L
    /**
     * Holds the first cumulative step-counter reading of the session. Null makes the next reading
     * become the baseline.
     */
    private var stepBaseline: Float? = null
    private var sessionSteps = 0
    private var phoneConnected = false
    private var lastHelperTelemetryAtMs = 0L
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var batteryPercent = 100
    private var batterySaverActive = false
    private var lastBatteryCheckAtMs = 0L
    /**
     * finishingActivityId is non-null only while the finish panel is shown. Confirm and delete
     * both return early when it is null.
     */
    private var finishingActivityId: String? = null
    private var finishSaveDeadlineMs = 0L

    /**
     * Shows the seconds left, rounded up: 9,001 ms shows 10s and 1 ms shows 1s. It posts itself
     * again every 250 ms and confirms automatically once the deadline has passed.
     */
    private val finishCountdown = object : Runnable {
        override fun run() {
            val remainingMs = (finishSaveDeadlineMs - System.currentTimeMillis()).coerceAtLeast(0)
            val seconds = (remainingMs + 999) / 1_000
            findViewById<TextView>(R.id.finishCountdownText).text = "Saving automatically in ${seconds}s"
            if (remainingMs == 0L) {
                confirmFinishedActivity()
            } else {
                handler.postDelayed(this, 250)
            }
        }
    }

    /**
     * Runs the recording loop: zone time, rendering, helper telemetry and checkpoints, connection
     * refresh and state persistence, once per second (every two seconds in battery saver).
     */
    private val ticker = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            refreshBatterySaver(now)
            // In helper mode zone time stays frozen until the phone has claimed a session, and
            // again while the phone reports a pause.
            val activityIsPaused = mode == Mode.HELPER &&
                (!helperActivitySeen || helperPhonePaused)
            if (recording && !paused && !activityIsPaused) {
                val zone = currentHeartRateZoneIndex()
                // Each tick adds at most 2 s, so a 30 s stall in callbacks adds only 2,000 ms to
                // the current zone. With no zone (index -1) nothing is added, but the reference
                // time still advances.
                if (zone in zoneDurationsMs.indices && lastZoneTickAtMs > 0L) {
                    zoneDurationsMs[zone] += (now - lastZoneTickAtMs).coerceIn(0L, 2_000L)
                }
                lastZoneTickAtMs = now
            }
            renderMetrics()
            // The ticker posts itself again only while recording is true. Clearing that flag, or
            // removeCallbacks in stopSession and resetSessionMetrics, therefore ends the loop.
            if (recording) {
                if (mode == Mode.HELPER) {
                    publishHelperTelemetry()
                    checkpointHelperActivity(now)
                }
                refreshPhoneConnection()
                persistRuntimeState()
                handler.postDelayed(this, if (batterySaverActive) 2_000L else 1_000L)
            }
        }
    }

    /**
     * Every requested permission must be granted. A single denial leaves the session unstarted and
     * shows the requirement in the status line.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) startSession() else
                status("Heart-rate and activity permissions are required; GPS is also required standalone.")
        }

    /**
     * Enables the ERG broadcast only once all requested nearby-device permissions have been
     * granted.
     */
    private val advertisePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) enableErgHeartRateBroadcast()
            else Toast.makeText(this, "Nearby devices permission is required", Toast.LENGTH_SHORT).show()
        }

    /**
     * The managers, store, buffer, belt and broadcaster are created before any rendering. The
     * render and persist helpers check isInitialized on some of them, because they can be reached
     * earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Pending-confirmation recovery runs on the store before runtime state is restored from
        // it.
        activityStore = WearActivityStore(this).also { it.recoverInterruptedConfirmation() }
        helperHeartRateBuffer = HelperHeartRateBuffer(this)
        // The belt's callbacks are routed through runOnUiThread before they change the status text
        // or the current heart rate.
        heartRateBelt = BleHeartRateBelt(
            context = this,
            onStatus = { message -> runOnUiThread { heartRateSourceStatus = message; renderHeartRateSource() } },
            onHeartRate = { bpm -> runOnUiThread { acceptHeartRate(bpm) } },
        )
        ergHeartRateBroadcaster = ErgHeartRateBroadcaster(
            context = this,
            onStatus = { message -> runOnUiThread { ergHeartRateStatus = message; renderErgHeartRateBroadcast() } },
            onPhoneMetrics = { distance, speed, sessionId, active, activityPaused, durationMs, sportType, historyRequest, finishedActivity ->
                runOnUiThread {
                    applyPhoneActivityMetrics(
                        PhoneActivityMetrics(
                            distanceMeters = distance,
                            speedMps = speed,
                            sessionId = sessionId,
                            active = active,
                            paused = activityPaused,
                            durationMs = durationMs,
                            sportType = sportType,
                            requestedSequence = historyRequest,
                            finalizeHeartRate = finishedActivity,
                        )
                    )
                }
            },
        )

        findViewById<Button>(R.id.helperButton).setOnClickListener { chooseHelper() }
        findViewById<Button>(R.id.standaloneButton).setOnClickListener { showSportPicker() }
        findViewById<ImageButton>(R.id.startButton).setOnClickListener { requestPermissionsOrStart() }
        findViewById<ImageButton>(R.id.pauseButton).setOnClickListener { togglePause() }
        findViewById<ImageButton>(R.id.stopButton).setOnClickListener { stopSession() }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { showSettings() }
        findViewById<Button>(R.id.sportBackButton).setOnClickListener { showPrimarySports() }
        findViewById<Button>(R.id.setupSettingsButton).setOnClickListener { showSettings() }
        findViewById<Button>(R.id.settingsBackButton).setOnClickListener {
            if (mode == null) showSetup() else showDashboard(currentModeStatus())
        }
        // When recording standalone, stopSession opens the finish panel and this handler leaves it
        // there. In helper mode, or when idle, metrics are cleared and setup is shown.
        findViewById<Button>(R.id.changeModeButton).setOnClickListener {
            if (recording) {
                stopSession()
                if (mode == Mode.HELPER) {
                    resetSessionMetrics()
                    showSetup()
                }
            } else {
                resetSessionMetrics()
                showSetup()
            }
        }
        findViewById<Button>(R.id.activityLogButton).setOnClickListener { showActivityLog() }
        findViewById<Button>(R.id.activityLogBackButton).setOnClickListener { showSettings() }
        findViewById<Button>(R.id.retrySyncButton).setOnClickListener {
            retryPendingTransfers(showToast = true)
            renderActivityLog()
        }
        findViewById<Button>(R.id.saveActivityButton).setOnClickListener { confirmFinishedActivity() }
        findViewById<Button>(R.id.deleteActivityButton).setOnClickListener { deleteFinishedActivity() }
        findViewById<Button>(R.id.resetValuesButton).setOnClickListener {
            if (recording) Toast.makeText(this, "Stop the activity before resetting", Toast.LENGTH_SHORT).show()
            else resetSessionMetrics()
        }
        findViewById<Button>(R.id.exitAppButton).setOnClickListener { exitXMan() }
        findViewById<Button>(R.id.heartRateSourceButton).setOnClickListener { toggleHeartRateSource() }
        findViewById<Button>(R.id.ergHeartRateButton).setOnClickListener { toggleErgHeartRateBroadcast() }
        // Stored zeros stand for unset values and are turned into null by takeIf.
        val settings = getSharedPreferences(PHONE_SETTINGS_PREFERENCES, MODE_PRIVATE)
        maxHeartRate = settings.getInt(KEY_MAX_HEART_RATE, DEFAULT_MAX_HEART_RATE)
        restingHeartRate = settings.getInt(KEY_RESTING_HEART_RATE, 0).takeIf { it > 0 }
        ageYears = settings.getInt(KEY_AGE_YEARS, 0).takeIf { it > 0 }
        heightCm = settings.getInt(KEY_HEIGHT_CM, 0).takeIf { it > 0 }
        weightKg = settings.getFloat(KEY_WEIGHT_KG, 0f).toDouble().takeIf { it > 0 }
        // The zone ranges are kept as comma-joined strings. Entries that do not parse are dropped,
        // so a damaged string gives a shorter array and the computed zones are used.
        zoneMinimums = decodeIntArray(settings.getString(KEY_ZONE_MINIMUMS, null))
        zoneMaximums = decodeIntArray(settings.getString(KEY_ZONE_MAXIMUMS, null))
        // An unknown or damaged stored name falls back to the watch sensor instead of throwing.
        heartRateSource = runCatching {
            HeartRateSource.valueOf(settings.getString(KEY_HEART_RATE_SOURCE, HeartRateSource.WATCH.name)!!)
        }.getOrDefault(HeartRateSource.WATCH)
        heartRateSourceStatus = if (heartRateSource == HeartRateSource.WATCH) "Watch sensor" else "HR belt selected"
        ergHeartRateBroadcastEnabled = settings.getBoolean(KEY_ERG_HR_BROADCAST, false)
        // A stored mode brings back the dashboard and, if a recording was active, restarts the
        // ticker. Without one, the sport grid is built and the setup panel shown.
        if (restoreRuntimeState(settings)) {
            showDashboard(currentModeStatus())
            if (recording) {
                // reconfigureSources is false because onResume registers the live sources itself.
                refreshBatterySaver(force = true, reconfigureSources = false)
                updateKeepScreenOn()
                // Removing the ticker before posting keeps at most one ticker loop queued.
                handler.removeCallbacks(ticker)
                handler.post(ticker)
            }
        } else {
            showPrimarySports()
            showSetup()
        }
        bindVerticalPaging()
        renderMetrics()
        renderHeartRateSource()
        renderErgHeartRateBroadcast()
    }

    /**
     * Everything read while paused is refreshed here: Data Layer items through loadPhoneSettings,
     * connection state, pending transfers and battery level.
     */
    override fun onResume() {
        super.onResume()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        Wearable.getDataClient(this).addListener(this)
        Wearable.getMessageClient(this).addListener(this)
        loadPhoneSettings()
        refreshPhoneConnection()
        retryPendingTransfers(showToast = false)
        refreshBatterySaver(force = true, reconfigureSources = false)
        updateKeepScreenOn()
        // && binds tighter than ||. The broadcaster therefore starts when the setting is on, or
        // when a helper recording is running and not paused.
        if (ergHeartRateBroadcastEnabled || mode == Mode.HELPER && recording && !paused) {
            ergHeartRateBroadcaster.start()
        }
        // registerLiveSources returns on its own while paused or while a permission is missing.
        if (recording) registerLiveSources()
    }

    /**
     * Saves state and forces a helper checkpoint so the route and samples are on disk if the
     * process dies in the background.
     */
    override fun onPause() {
        super.onPause()
        persistRuntimeState()
        if (mode == Mode.HELPER && helperActivitySeen) {
            checkpointHelperActivity(System.currentTimeMillis(), force = true)
        }
        // While recording, the listeners and live sources stay attached;
        // onDestroy detaches them.
        if (!recording) {
            Wearable.getDataClient(this).removeListener(this)
            Wearable.getMessageClient(this).removeListener(this)
            unregisterLiveSources()
        }
    }

    /**
     * Flushes buffered helper heart rate and clears every handler callback, including the ticker
     * and the finish countdown, before detaching all sources and stopping the broadcaster.
     */
    override fun onDestroy() {
        persistRuntimeState()
        if (::helperHeartRateBuffer.isInitialized) helperHeartRateBuffer.flush()
        handler.removeCallbacksAndMessages(null)
        Wearable.getDataClient(this).removeListener(this)
        Wearable.getMessageClient(this).removeListener(this)
        unregisterLiveSources()
        if (::heartRateBelt.isInitialized) heartRateBelt.disconnect()
        if (::ergHeartRateBroadcaster.isInitialized) ergHeartRateBroadcaster.stop()
        super.onDestroy()
    }

    /**
     * Loads the last sport the phone reported, falling back to CYCLE_XC. It then starts recording
     * at once. GPS waits until the phone claims a session, because registerLiveSources requires
     * helperActivitySeen in helper mode.
     */
    private fun chooseHelper() {
        mode = Mode.HELPER
        selectedProfile = runCatching {
            WearActivityProfile.valueOf(getSharedPreferences(PHONE_SETTINGS_PREFERENCES, MODE_PRIVATE)
                .getString(KEY_HELPER_PROFILE, WearActivityProfile.CYCLE_XC.name)!!)
        }.getOrDefault(WearActivityProfile.CYCLE_XC)
        resetSessionMetrics()
        showDashboard(currentModeStatus())
        requestPermissionsOrStart()
    }

    /**
     * Sets standalone mode first, so requiredPermissions and registerLiveSources see it when the
     * profile is later started.
     */
    private fun showSportPicker() {
        mode = Mode.STANDALONE
        showPrimarySports()
        findViewById<View>(R.id.setupPanel).visibility = View.GONE
        findViewById<View>(R.id.sportPanel).visibility = View.VISIBLE
        findViewById<View>(R.id.dashboardPanel).visibility = View.GONE
        findViewById<View>(R.id.settingsPanel).visibility = View.GONE
        findViewById<View>(R.id.finishPanel).visibility = View.GONE
        findViewById<View>(R.id.activityLogPanel).visibility = View.GONE
    }

    /**
     * Creates one icon button per category. A category with a single profile selects it directly;
     * otherwise the subtype grid opens.
     */
    private fun showPrimarySports() {
        findViewById<TextView>(R.id.sportTitle).text = "Choose activity"
        findViewById<Button>(R.id.sportBackButton).visibility = View.GONE
        val grid = findViewById<GridLayout>(R.id.sportGrid)
        grid.removeAllViews()
        WearActivityCategory.entries.forEach { category ->
            grid.addView(ImageButton(this).apply {
                setImageResource(iconResource(category))
                setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE))
                contentDescription = category.label
                setPadding(14.dp, 14.dp, 14.dp, 14.dp)
                backgroundTintList = android.content.res.ColorStateList.valueOf(0xFF5865F2.toInt())
                layoutParams = GridLayout.LayoutParams().apply {
                    // A width of 0 together with a column weight of 1 makes the grid columns share
                    // the width equally.
                    width = 0
                    height = 64.dp
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(4.dp, 4.dp, 4.dp, 4.dp)
                }
                setOnClickListener {
                    val options = WearActivityProfile.entries.filter { it.category == category }
                    if (options.size == 1) selectProfile(options.single())
                    else showSubtypePicker(category, options)
                }
            })
        }
    }

    private fun showSubtypePicker(category: WearActivityCategory, options: List<WearActivityProfile>) {
        findViewById<TextView>(R.id.sportTitle).text = "${category.label} type"
        findViewById<Button>(R.id.sportBackButton).visibility = View.VISIBLE
        val grid = findViewById<GridLayout>(R.id.sportGrid)
        grid.removeAllViews()
        options.forEach { profile ->
            grid.addView(Button(this).apply {
                text = profile.label
                textSize = 11f
                isAllCaps = false
                setTextColor(Color.WHITE)
                backgroundTintList = android.content.res.ColorStateList.valueOf(0xFF5865F2.toInt())
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    height = 50.dp
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(3.dp, 3.dp, 3.dp, 3.dp)
                }
                setOnClickListener { selectProfile(profile) }
            })
        }
    }

    /**
     * Only prepares the dashboard. Recording begins when the start button runs
     * requestPermissionsOrStart.
     */
    private fun selectProfile(profile: WearActivityProfile) {
        selectedProfile = profile
        resetSessionMetrics()
        showDashboard("${profile.label} • standalone GPS")
    }

    /**
     * The when is exhaustive over WearActivityCategory, so a new category will not compile until
     * it has an icon branch.
     */
    private fun iconResource(category: WearActivityCategory): Int = when (category) {
        WearActivityCategory.CYCLE, WearActivityCategory.BIKE,
        WearActivityCategory.QUAD, WearActivityCategory.CAR -> R.drawable.ic_sport_bike
        WearActivityCategory.SURF -> R.drawable.ic_sport_ski
        WearActivityCategory.BOAT, WearActivityCategory.ROW -> R.drawable.ic_sport_row
        WearActivityCategory.EXTRAS -> R.drawable.ic_sport_gym
    }

    /**
     * Every show function hides all the other panels. Opening the dashboard also returns the
     * flipper to its first page.
     */
    private fun showDashboard(message: String) {
        findViewById<View>(R.id.setupPanel).visibility = View.GONE
        findViewById<View>(R.id.sportPanel).visibility = View.GONE
        findViewById<View>(R.id.settingsPanel).visibility = View.GONE
        findViewById<View>(R.id.finishPanel).visibility = View.GONE
        findViewById<View>(R.id.activityLogPanel).visibility = View.GONE
        findViewById<View>(R.id.dashboardPanel).visibility = View.VISIBLE
        findViewById<ViewFlipper>(R.id.dashboardFlipper).displayedChild = 0
        status(message)
    }

    /**
     * Clearing mode here means persistRuntimeState will remove the stored mode, so the next
     * onCreate opens setup.
     */
    private fun showSetup() {
        mode = null
        findViewById<View>(R.id.setupPanel).visibility = View.VISIBLE
        findViewById<View>(R.id.sportPanel).visibility = View.GONE
        findViewById<View>(R.id.dashboardPanel).visibility = View.GONE
        findViewById<View>(R.id.settingsPanel).visibility = View.GONE
        findViewById<View>(R.id.finishPanel).visibility = View.GONE
        findViewById<View>(R.id.activityLogPanel).visibility = View.GONE
    }

    private fun showSettings() {
        findViewById<View>(R.id.setupPanel).visibility = View.GONE
        findViewById<View>(R.id.sportPanel).visibility = View.GONE
        findViewById<View>(R.id.dashboardPanel).visibility = View.GONE
        findViewById<View>(R.id.settingsPanel).visibility = View.VISIBLE
        findViewById<View>(R.id.finishPanel).visibility = View.GONE
        findViewById<View>(R.id.activityLogPanel).visibility = View.GONE
        renderPhoneConnection()
    }

    /**
     * Uses the start and end points of the gesture. For example, dx of 10dp and dy of -80dp is
     * vertical: the upward swipe (negative dy) advances one page. A 30dp horizontal swipe is below
     * the 38dp threshold and does nothing.
     */
    private fun bindVerticalPaging() {
        findViewById<ViewFlipper>(R.id.dashboardFlipper).setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                    touchStartY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val dx = event.x - touchStartX
                    val dy = event.y - touchStartY
                    val flipper = view as ViewFlipper
                    when {
                        // A right swipe jumps to the last page, a left swipe to the next one;
                        // vertical swipes step one page.
                        kotlin.math.abs(dx) > 38.dp && kotlin.math.abs(dx) > kotlin.math.abs(dy) ->
                            setDashboardPage(if (dx > 0f) flipper.childCount - 1 else flipper.displayedChild + 1)
                        kotlin.math.abs(dy) > 64.dp ->
                            setDashboardPage(flipper.displayedChild + if (dy < 0f) 1 else -1)
                    }
                    view.performClick()
                }
            }
            // Returning true claims the gesture, so ACTION_UP is delivered here after ACTION_DOWN.
            true
        }

        // The zone-time view requests page changes itself.
        findViewById<HeartRateZoneTimeView>(R.id.heartRateZoneTimes).apply {
            setOnPageRequested { offset ->
                val flipper = this@MainActivity.findViewById<ViewFlipper>(R.id.dashboardFlipper)
                setDashboardPage(flipper.displayedChild + offset)
            }
            setOnControlsRequested {
                val flipper = this@MainActivity.findViewById<ViewFlipper>(R.id.dashboardFlipper)
                setDashboardPage(flipper.childCount - 1)
            }
        }
    }

    /**
     * Clamps the page, so offsets past either end stay on the first or last page. Asking for page
     * 7 with 6 children shows page 5. The arc's threshold labels are hidden only on the zone page.
     */
    private fun setDashboardPage(page: Int) {
        val flipper = findViewById<ViewFlipper>(R.id.dashboardFlipper)
        flipper.displayedChild = page.coerceIn(0, flipper.childCount - 1)
        findViewById<HeartRateZoneArcView>(R.id.heartRateArc)
            .setThresholdLabelsVisible(flipper.displayedChild != ZONE_PAGE_INDEX)
    }

    /**
     * Starts at once if every permission for the current mode, profile and heart-rate source is
     * already granted. Otherwise it asks only for the missing ones.
     */
    private fun requestPermissionsOrStart() {
        val missing = requiredPermissions().filterNot(::permissionGranted)
        if (missing.isEmpty()) startSession() else permissionLauncher.launch(missing.toTypedArray())
    }

    /**
     * resetSessionMetrics clears recording and removes the ticker, so the flags and timestamps
     * must be set after it. Setting lastZoneTickAtMs to the start time lets the first tick count
     * zone time.
     */
    private fun startSession() {
        if (mode == null) return
        resetSessionMetrics()
        recording = true
        paused = false
        startedAtMs = System.currentTimeMillis()
        lastZoneTickAtMs = startedAtMs
        refreshBatterySaver(force = true, reconfigureSources = false)
        updateKeepScreenOn()
        renderSessionControls()
        status(currentModeStatus())
        registerLiveSources()
        if (mode == Mode.HELPER) ergHeartRateBroadcaster.start()
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        persistRuntimeState()
    }

    /**
     * Adds any open pause into accumulatedPausedMs before clearing paused, so the duration
     * snapshotted just after stays correct. In helper mode the broadcaster keeps running if the
     * user turned it on.
     */
    private fun stopSession() {
        if (!recording) return
        if (paused) accumulatedPausedMs += (System.currentTimeMillis() - pausedAtMs).coerceAtLeast(0)
        recording = false
        paused = false
        handler.removeCallbacks(ticker)
        unregisterLiveSources()
        if (mode == Mode.HELPER && !ergHeartRateBroadcastEnabled) ergHeartRateBroadcaster.stop()
        updateKeepScreenOn()
        renderSessionControls()
        // A standalone activity is saved unconfirmed first, so it exists on the watch while the
        // confirmation panel counts down.
        if (mode == Mode.STANDALONE) {
            val activity = snapshotFinishedActivity()
            activityStore.save(activity)
            showFinishConfirmation(activity.id)
        } else {
            if (helperActivitySeen) finalizeHelperActivity()
            // Forced telemetry sends active=false to the phone at once, instead of waiting out the
            // publish interval.
            publishHelperTelemetry(force = true)
            status("Phone helper stopped")
        }
        renderMetrics()
        persistRuntimeState()
    }

    /**
     * Resuming resets the zone reference time. Without that, the first tick after a pause would
     * add up to 2,000 ms of paused time to the current zone.
     */
    private fun togglePause() {
        if (!recording) return
        if (paused) {
            accumulatedPausedMs += (System.currentTimeMillis() - pausedAtMs).coerceAtLeast(0)
            pausedAtMs = 0L
            paused = false
            lastZoneTickAtMs = System.currentTimeMillis()
            registerLiveSources()
            if (mode == Mode.HELPER) ergHeartRateBroadcaster.start()
            status(currentModeStatus())
        } else {
            paused = true
            pausedAtMs = System.currentTimeMillis()
            unregisterLiveSources()
            if (mode == Mode.HELPER && !ergHeartRateBroadcastEnabled) ergHeartRateBroadcaster.stop()
            status("Paused • tap play to resume")
        }
        renderSessionControls()
        publishHelperTelemetry(force = true)
        updateKeepScreenOn()
        persistRuntimeState()
    }

    /**
     * Registers nothing if any required permission is missing. When all are granted, it attaches
     * heart rate, steps for helper mode or step-based sports, and GPS.
     */
    private fun registerLiveSources() {
        if (!recording || paused) return
        if (requiredPermissions().any { !permissionGranted(it) }) return
        if (heartRateSource == HeartRateSource.WATCH) {
            sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        } else {
            heartRateBelt.scanAndConnect()
        }
        // The step counter is cumulative; steps are counted from a baseline
        // taken at its first reading in the session.
        if (mode == Mode.HELPER || !selectedProfile.sportType.usesDistanceDashboard) {
            sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
        // GPS runs in standalone mode, or in helper mode only after a phone session is claimed.
        // With battery saver it uses a 5 s / 3 m interval, otherwise 1 s / 1 m. A disabled GPS
        // provider means no location updates.
        if (mode == Mode.STANDALONE || helperActivitySeen) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    if (batterySaverActive) 5_000L else 1_000L,
                    if (batterySaverActive) 3f else 1f,
                    this,
                )
            }
        }
    }

    /**
     * The isInitialized guards let reset and pause paths call this before onCreate has created the
     * managers.
     */
    private fun unregisterLiveSources() {
        if (::sensorManager.isInitialized) sensorManager.unregisterListener(this)
        if (::locationManager.isInitialized) locationManager.removeUpdates(this)
        if (::heartRateBelt.isInitialized) heartRateBelt.disconnect()
    }

    /**
     * The timestamp check limits real battery reads to one every 30 s unless forced. Passing
     * reconfigureSources=false skips re-registering sources when the caller registers them itself.
     */
    private fun refreshBatterySaver(
        now: Long = System.currentTimeMillis(),
        force: Boolean = false,
        reconfigureSources: Boolean = true,
    ) {
        if (!force && now - lastBatteryCheckAtMs < BATTERY_CHECK_INTERVAL_MS) return
        lastBatteryCheckAtMs = now
        // A null receiver returns the last sticky battery broadcast without subscribing. That
        // intent can be null, which leaves batteryPercent unchanged.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, level 45 on scale 150 gives 30 %. That is at the threshold, so saver turns
        // on unless the battery is charging or full.
        if (level >= 0 && scale > 0) batteryPercent = ((level * 100) / scale).coerceIn(0, 100)
        val batteryStatus = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            batteryStatus == BatteryManager.BATTERY_STATUS_FULL
        val shouldSave = batteryPercent <= BATTERY_SAVER_THRESHOLD_PERCENT && !charging
        // Nothing after this runs unless the saver state actually changes. Screen flags and source
        // intervals are therefore touched only on a switch.
        if (shouldSave == batterySaverActive) return
        batterySaverActive = shouldSave
        updateKeepScreenOn()
        // Re-register so GPS follows the battery-saver interval; the accumulated
        // distance and step baseline are kept.
        if (recording && !paused && reconfigureSources) {
            unregisterLiveSources()
            registerLiveSources()
        }
        status(currentModeStatus())
    }

    /**
     * The screen is kept on only while recording with battery saver off.
     */
    private fun updateKeepScreenOn() {
        if (recording && !batterySaverActive) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Watch heart-rate readings are rounded and ignored unless positive, and ignored entirely
     * while the belt is the source.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_HEART_RATE -> if (heartRateSource == HeartRateSource.WATCH) {
                event.values.firstOrNull()?.roundToInt()?.takeIf { it > 0 }?.let(::acceptHeartRate)
            }
            // The counter is cumulative. With a baseline of 10,200 and a reading of 10,450,
            // sessionSteps becomes 250. A reading below the baseline gives 0 rather than a
            // negative count.
            Sensor.TYPE_STEP_COUNTER -> event.values.firstOrNull()?.let { absolute ->
                val baseline = stepBaseline ?: absolute.also { stepBaseline = it }
                sessionSteps = (absolute - baseline).coerceAtLeast(0f).roundToInt()
            }
        }
        // Helper telemetry is throttled inside publishHelperTelemetry, so calling it on every
        // sensor event is bounded.
        if (mode == Mode.HELPER) publishHelperTelemetry()
        renderMetrics()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Handles three kinds of changed items: phone settings, the phone activity state, and
     * per-activity acks. An ack's path suffix is the activity id marked as synced.
     */
    override fun onDataChanged(events: DataEventBuffer) {
        events.forEach { event ->
            if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path == WearDataPaths.SETTINGS) {
                applyPhoneSettings(DataMapItem.fromDataItem(event.dataItem))
            } else if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path == WearDataPaths.PHONE_ACTIVITY) {
                applyPhoneActivity(DataMapItem.fromDataItem(event.dataItem))
            } else if (event.type == DataEvent.TYPE_CHANGED &&
                event.dataItem.uri.path?.startsWith(WearDataPaths.ACTIVITY_ACK_PREFIX) == true) {
                val id = event.dataItem.uri.path!!.removePrefix(WearDataPaths.ACTIVITY_ACK_PREFIX)
                activityStore.markSynced(id)
                renderActivityLog()
            }
        }
    }

    /**
     * The packet counts as fresh only if updated_at lies 0–15 s behind the watch clock. A
     * timestamp ahead of the watch clock therefore fails the check, and a stale or future packet
     * can never be active.
     */
    private fun applyPhoneActivity(item: DataMapItem) {
        if (mode != Mode.HELPER) return
        val map = item.dataMap
        val sessionId = map.getLong("session_id", -1L)
        val updatedAt = map.getLong("updated_at", 0L)
        val hasFreshTimestamp = updatedAt > 0L && System.currentTimeMillis() - updatedAt in 0..PHONE_ACTIVITY_FRESH_MS
        val active = map.getBoolean("active") && hasFreshTimestamp
        if (!shouldAcceptPhoneActivityPacket(
                sessionId,
                active,
                hasFreshTimestamp,
                helperPhoneSessionId,
                helperActivitySeen,
            )
        ) return
        val wasActive = helperPhoneActive
        // Only an active packet with a positive session id claims or re-claims a helper session.
        if (active && sessionId > 0L) {
            beginHelperActivity(
                sessionId = sessionId,
                phoneDurationMs = map.getLong("duration_ms")
            )
        }
        // Follow the sport the phone reports so the dashboard and backup use the same profile.
        map.getString("sport_type", "")
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { SportType.valueOf(it) }.getOrNull() }
            ?.let(::adoptPhoneSport)
        // Non-finite or negative distance becomes 0. The speed default of -1 stands for unknown
        // and becomes null.
        helperDistanceMeters = map.getDouble("distance_m")
            .takeIf { it.isFinite() && it >= 0 } ?: 0.0
        helperSpeedMps = map.getDouble("speed_mps", -1.0)
            .takeIf { it.isFinite() && it >= 0 }
        helperDurationMs = map.getLong("duration_ms").coerceIn(0L, MAX_ACTIVITY_DURATION_MS)
        helperPhoneActive = active
        helperPhonePaused = map.getBoolean("paused")
        lastPhoneActivityAtMs = System.currentTimeMillis()
        phoneConnected = true
        renderPhoneConnection()
        status(currentModeStatus())
        renderMetrics()
        // When the phone goes from active to inactive, the watch's record is finalized once.
        // finalizeHelperActivity then clears helperActivitySeen.
        if (wasActive && !active && helperActivitySeen) finalizeHelperActivity()
        persistRuntimeState()
    }

    /**
     * When the profile changes, the step baseline is dropped and sources are registered again, so
     * a sport that needs steps picks up the counter. The profile is saved as the helper default
     * for chooseHelper.
     */
    private fun adoptPhoneSport(sportType: SportType) {
        if (mode != Mode.HELPER) return
        val profile = sportType.defaultWearProfile()
        if (selectedProfile != profile) {
            selectedProfile = profile
            stepBaseline = null
            registerLiveSources()
        }
        getSharedPreferences(PHONE_SETTINGS_PREFERENCES, MODE_PRIVATE)
            .edit().putString(KEY_HELPER_PROFILE, profile.name).apply()
    }

    /**
     * History requests and heart-rate flushes are handled before the acceptance check, so a packet
     * that is rejected can still get history back.
     */
    private fun applyPhoneActivityMetrics(metrics: PhoneActivityMetrics) {
        if (mode != Mode.HELPER) return
        if (metrics.requestedSequence >= 0) {
            ergHeartRateBroadcaster.sendHeartRateHistory(
                helperHeartRateBuffer.samplesFrom(metrics.sessionId, metrics.requestedSequence)
            )
        }
        if (metrics.finalizeHeartRate) helperHeartRateBuffer.flush()
        // Message packets are always treated as fresh.
        if (!shouldAcceptPhoneActivityPacket(
                sessionId = metrics.sessionId,
                active = metrics.active,
                hasFreshTimestamp = true,
                activeHelperSessionId = helperPhoneSessionId,
                helperActivitySeen = helperActivitySeen,
            )
        ) return
        val wasActive = helperPhoneActive
        if (metrics.active) {
            // beginHelperActivity ignores non-positive session ids, so an active packet without an
            // id only updates the metrics below.
            beginHelperActivity(metrics.sessionId, metrics.durationMs.coerceIn(0L, MAX_ACTIVITY_DURATION_MS))
        }
        metrics.sportType?.let(::adoptPhoneSport)
        helperDistanceMeters = metrics.distanceMeters.takeIf { it.isFinite() && it >= 0 } ?: 0.0
        helperSpeedMps = metrics.speedMps?.takeIf { it.isFinite() && it >= 0 }
        helperDurationMs = metrics.durationMs.coerceIn(0L, MAX_ACTIVITY_DURATION_MS)
        helperPhoneActive = metrics.active
        helperPhonePaused = metrics.paused
        lastPhoneActivityAtMs = System.currentTimeMillis()
        phoneConnected = true
        renderPhoneConnection()
        status(currentModeStatus())
        renderMetrics()
        if (wasActive && !metrics.active && helperActivitySeen) finalizeHelperActivity()
        persistRuntimeState()
    }

    /**
     * A first session, or a different session id, clears the watch's recorded data. startedAtMs is
     * set back by the phone's duration: a reported 90,000 ms puts the start 90 s in the past, so
     * the watch and phone clocks agree.
     */
    private fun beginHelperActivity(sessionId: Long, phoneDurationMs: Long) {
        if (sessionId <= 0) return
        val firstPhoneActivity = !helperActivitySeen
        val newPhoneSession = !firstPhoneActivity && helperPhoneSessionId != sessionId
        if (firstPhoneActivity || newPhoneSession) {
            // Only a new phone session resets the metrics; re-claiming the same
            // session keeps what the watch recorded in the meantime.
            unregisterLiveSources()
            helperPhoneSessionId = sessionId
            helperActivitySeen = true
            startedAtMs = System.currentTimeMillis() - phoneDurationMs.coerceAtLeast(0L)
            accumulatedPausedMs = 0L
            pausedAtMs = 0L
            distanceMeters = 0.0
            currentSpeedMps = null
            stepBaseline = null
            sessionSteps = 0
            lastLocation = null
            lastZoneTickAtMs = System.currentTimeMillis()
            lastHelperCheckpointAtMs = 0L
            heartRateBpm = null
            zoneDurationsMs.fill(0L)
            while (route.length() > 0) route.remove(route.length() - 1)
            while (heartRates.length() > 0) heartRates.remove(heartRates.length() - 1)
        }
        // This runs for every active packet, including re-claims, so the buffer and sources are
        // confirmed on each one.
        helperHeartRateBuffer.beginSession(sessionId)
        registerLiveSources()
    }

    /**
     * Uses the same id, "helper-<session>", for every checkpoint and the final save.
     * restoreRuntimeState finds the record by that id.
     */
    private fun helperActivitySnapshot(confirmed: Boolean): SavedWearActivity {
        val now = System.currentTimeMillis()
        return SavedWearActivity(
            id = "helper-$helperPhoneSessionId",
            profile = selectedProfile,
            startedAtMs = startedAtMs,
            endedAtMs = now,
            durationMs = effectiveElapsedMillis(),
            distanceMeters = distanceMeters,
            steps = sessionSteps,
            calories = currentCalories(),
            route = JSONArray(route.toString()),
            heartRates = JSONArray(heartRates.toString()),
            phoneSessionId = helperPhoneSessionId.takeIf { it > 0 },
            helperRecovery = true,
            zoneDurationsMs = JSONArray().also { array -> zoneDurationsMs.forEach(array::put) },
            confirmed = confirmed,
            synced = false,
        )
    }

    /**
     * Called from the ticker, so it saves at most every 10 s unless forced. It is skipped until a
     * positive phone session has been claimed.
     */
    private fun checkpointHelperActivity(now: Long, force: Boolean = false) {
        if (!helperActivitySeen || helperPhoneSessionId <= 0) return
        if (!force && now - lastHelperCheckpointAtMs < HELPER_CHECKPOINT_MS) return
        activityStore.save(helperActivitySnapshot(confirmed = false))
        helperHeartRateBuffer.flush()
        lastHelperCheckpointAtMs = now
    }

    /**
     * The confirmed snapshot is saved, then sent with a toast. Clearing helperActivitySeen means
     * the next active packet, even with the same session id, counts as a first activity and resets
     * the metrics.
     */
    private fun finalizeHelperActivity() {
        if (!helperActivitySeen || helperPhoneSessionId <= 0) return
        val activity = helperActivitySnapshot(confirmed = true)
        activityStore.save(activity)
        helperHeartRateBuffer.flush()
        transferCompletedActivity(activity, notify = true)
        helperActivitySeen = false
        helperPhoneActive = false
        persistRuntimeState()
    }

    /**
     * Any ping or ack from a node marks the phone as connected. A phone activity message is
     * decoded here; if decoding gives null it is dropped, otherwise it is applied on the UI
     * thread.
     */
    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            WearDataPaths.HELPER_PING -> {
                phoneConnected = true
                renderPhoneConnection()
                // Answer every ping with an ack so the phone sees the watch as reachable.
                if (mode == Mode.HELPER) {
                    status(currentModeStatus())
                    publishHelperTelemetry(force = true)
                }
                Wearable.getMessageClient(this).sendMessage(event.sourceNodeId, WearDataPaths.HELPER_ACK, ByteArray(0))
            }
            WearDataPaths.HELPER_ACK -> {
                phoneConnected = true
                renderPhoneConnection()
                if (mode == Mode.HELPER) status(currentModeStatus())
            }
            WearDataPaths.PHONE_ACTIVITY_MESSAGE -> decodePhoneActivityPayload(event.data)
                ?.let { metrics -> runOnUiThread { applyPhoneActivityMetrics(metrics) } }
        }
    }

    /**
     * Reads every current Data Layer item to catch settings, phone state and acks that changed
     * while the listener was detached. use releases the buffer afterwards.
     */
    private fun loadPhoneSettings() {
        Wearable.getDataClient(this).dataItems.addOnSuccessListener { buffer ->
            buffer.use {
                it.firstOrNull { item -> item.uri.path == WearDataPaths.SETTINGS }?.let { item ->
                    applyPhoneSettings(DataMapItem.fromDataItem(item))
                }
                it.firstOrNull { item -> item.uri.path == WearDataPaths.PHONE_ACTIVITY }?.let { item ->
                    applyPhoneActivity(DataMapItem.fromDataItem(item))
                }
                it.filter { item -> item.uri.path?.startsWith(WearDataPaths.ACTIVITY_ACK_PREFIX) == true }
                    .forEach { item -> activityStore.markSynced(item.uri.path!!.removePrefix(WearDataPaths.ACTIVITY_ACK_PREFIX)) }
            }
        }
    }

    /**
     * A non-positive max heart rate falls back to 190. Zone lists are kept only when both have one
     * entry per zone colour; otherwise the computed zones replace them. Everything is saved to
     * preferences so onCreate has the values without a phone.
     */
    private fun applyPhoneSettings(item: DataMapItem) {
        phoneConnected = true
        val map = item.dataMap
        maxHeartRate = map.getInt("max_heart_rate", DEFAULT_MAX_HEART_RATE).takeIf { it > 0 } ?: DEFAULT_MAX_HEART_RATE
        restingHeartRate = map.getInt("resting_heart_rate", 0).takeIf { it > 0 }
        ageYears = item.dataMap.getInt("age_years", 0).takeIf { it > 0 }
        heightCm = item.dataMap.getInt("height_cm", 0).takeIf { it > 0 }
        weightKg = item.dataMap.getDouble("weight_kg", 0.0).takeIf { it > 0 }
        zoneMinimums = item.dataMap.getIntegerArrayList("heart_rate_zone_min_bpm")?.toIntArray() ?: intArrayOf()
        zoneMaximums = item.dataMap.getIntegerArrayList("heart_rate_zone_max_bpm")?.toIntArray() ?: intArrayOf()
        if (zoneMinimums.size != zoneMaximums.size || zoneMinimums.size != WEAR_HEART_RATE_ZONE_COLORS.size) {
            val fallback = heartRateZones(maxHeartRate, restingHeartRate)
            zoneMinimums = fallback.map { it.minBpm }.toIntArray()
            zoneMaximums = fallback.map { it.maxBpm }.toIntArray()
        }
        getSharedPreferences(PHONE_SETTINGS_PREFERENCES, MODE_PRIVATE).edit()
            .putInt(KEY_MAX_HEART_RATE, maxHeartRate)
            .putInt(KEY_RESTING_HEART_RATE, restingHeartRate ?: 0)
            .putInt(KEY_AGE_YEARS, ageYears ?: 0)
            .putInt(KEY_HEIGHT_CM, heightCm ?: 0)
            .putFloat(KEY_WEIGHT_KG, (weightKg ?: 0.0).toFloat())
            .putString(KEY_ZONE_MINIMUMS, zoneMinimums.joinToString(","))
            .putString(KEY_ZONE_MAXIMUMS, zoneMaximums.joinToString(","))
            .apply()
        renderMetrics()
        renderPhoneConnection()
    }

    /**
     * Fixes with accuracy worse than 40 m are dropped entirely and do not move lastLocation.
     */
    override fun onLocationChanged(location: Location) {
        // Once the phone has started an activity, the watch remains a backup
        // GPS source even if the phone disconnects. Before that point in
        // Helper mode, wait for the phone to establish the session.
        if (!recording || mode == Mode.HELPER && !helperActivitySeen || location.accuracy > MAX_LOCATION_ACCURACY_METERS) return
        lastLocation?.let {
            val segment = it.distanceTo(location).toDouble()
            // Only segments of 0.5–150 m are added. A 0.3 m jitter or a 200 m jump adds nothing,
            // but lastLocation still moves to the new fix, so the next segment is measured from
            // it.
            if (segment in 0.5..MAX_LOCATION_JUMP_METERS) distanceMeters += segment
        }
        lastLocation = location
        currentSpeedMps = if (location.hasSpeed() && location.speed >= 0f) location.speed.toDouble() else null
        // Each route point stores time, coordinates and accuracy. Altitude and speed are JSON null
        // when the fix does not have them.
        route.put(JSONObject().apply {
            put("t", location.time)
            put("lat", location.latitude)
            put("lon", location.longitude)
            put("alt", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
            put("acc", location.accuracy.toDouble())
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
        })
        status("${selectedProfile.label} • watch GPS ±${location.accuracy.roundToInt()} m")
        renderMetrics()
    }

    /**
     * Publishes at most every 2 s, or every 10 s in battery saver, unless forced. A heart rate of
     * 0 and a speed of -1 mean no value.
     */
    private fun publishHelperTelemetry(force: Boolean = false) {
        val now = System.currentTimeMillis()
        val publishIntervalMs = if (batterySaverActive) 10_000L else 2_000L
        if (!force && now - lastHelperTelemetryAtMs < publishIntervalMs) return
        lastHelperTelemetryAtMs = now
        // Telemetry goes out both as an urgent data item and as a message to
        // every connected node.
        Wearable.getDataClient(this).putDataItem(
            PutDataMapRequest.create(WearDataPaths.TELEMETRY).apply {
                dataMap.putLong("timestamp", now)
                dataMap.putInt("heart_rate", heartRateBpm ?: 0)
                dataMap.putInt("steps", sessionSteps)
                dataMap.putBoolean("active", recording)
                dataMap.putBoolean("paused", paused)
                dataMap.putDouble("distance_m", distanceMeters)
                dataMap.putDouble("speed_mps", currentSpeedMps ?: -1.0)
                dataMap.putString("sport_type", selectedProfile.sportType.name)
            }.asPutDataRequest().setUrgent()
        )
        val payload = JSONObject().apply {
            put("timestamp", now)
            put("heart_rate", heartRateBpm ?: 0)
            put("steps", sessionSteps)
            put("active", recording)
            put("paused", paused)
            put("distance_m", distanceMeters)
            put("speed_mps", currentSpeedMps ?: -1.0)
            put("sport_type", selectedProfile.sportType.name)
        }.toString().toByteArray(Charsets.UTF_8)
        // An empty node list marks the phone as disconnected. Otherwise each node gets the message
        // separately, and any accepted send marks it connected.
        Wearable.getNodeClient(this).connectedNodes.addOnSuccessListener { nodes ->
            if (nodes.isEmpty()) {
                // A successful Data Layer write does not prove a connected
                // phone; it only counts as connected once a message is accepted.
                phoneConnected = false
                renderPhoneConnection()
                if (mode == Mode.HELPER) status(currentModeStatus())
                return@addOnSuccessListener
            }
            nodes.forEach { node ->
                Wearable.getMessageClient(this)
                    .sendMessage(node.id, WearDataPaths.TELEMETRY_MESSAGE, payload)
                    .addOnSuccessListener {
                        phoneConnected = true
                        renderPhoneConnection()
                        if (mode == Mode.HELPER) status(currentModeStatus())
                    }
            }
        }
    }

    /**
     * Route and heart-rate samples go as a JSON asset; the summary fields go in the data map. The
     * item path is the completed-activity prefix plus the id, so each activity has its own item,
     * and the phone's ack path uses the same id.
     */
    private fun transferCompletedActivity(activity: SavedWearActivity, notify: Boolean) {
        val sampleBytes = JSONObject().apply {
            put("points", activity.route)
            put("heart_rates", activity.heartRates)
        }.toString().toByteArray(Charsets.UTF_8)
        val request = PutDataMapRequest.create("${WearDataPaths.COMPLETED_ACTIVITY_PREFIX}${activity.id}").apply {
            dataMap.putString("id", activity.id)
            // A changing timestamp makes every retry a new data item change.
            dataMap.putLong("transfer_attempt_at", System.currentTimeMillis())
            dataMap.putString("profile", activity.profile.name)
            dataMap.putLong("started_at", activity.startedAtMs)
            dataMap.putLong("ended_at", activity.endedAtMs)
            dataMap.putLong("duration_ms", activity.durationMs)
            dataMap.putDouble("distance_m", activity.distanceMeters)
            dataMap.putInt("steps", activity.steps)
            dataMap.putInt("calories", activity.calories)
            dataMap.putLong("phone_session_id", activity.phoneSessionId ?: -1L)
            dataMap.putBoolean("helper_recovery", activity.helperRecovery)
            // Zone durations are copied out of the JSON array into a long array. A missing or
            // non-numeric entry reads as 0 through optLong.
            dataMap.putLongArray("zone_durations_ms", LongArray(activity.zoneDurationsMs.length()) {
                activity.zoneDurationsMs.optLong(it)
            })
            dataMap.putAsset("samples", Asset.createFromBytes(sampleBytes))
        }.asPutDataRequest().setUrgent()
        Wearable.getDataClient(this).putDataItem(request)
            .addOnSuccessListener {
                if (notify) Toast.makeText(this, "Saved • queued for phone", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                if (notify) Toast.makeText(this, "Saved • transfer will retry", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * A random UUID gives each standalone activity its own id. It is saved unconfirmed until the
     * confirmation step.
     */
    private fun snapshotFinishedActivity(): SavedWearActivity {
        val now = System.currentTimeMillis()
        return SavedWearActivity(
            id = UUID.randomUUID().toString(),
            profile = selectedProfile,
            startedAtMs = startedAtMs,
            endedAtMs = now,
            durationMs = elapsedMillis(now),
            distanceMeters = distanceMeters,
            steps = sessionSteps,
            calories = currentCalories(),
            route = JSONArray(route.toString()),
            heartRates = JSONArray(heartRates.toString()),
            zoneDurationsMs = JSONArray().also { array -> zoneDurationsMs.forEach(array::put) },
            confirmed = false,
            synced = false,
        )
    }

    /**
     * Sets a 10 s deadline and starts the countdown, removing any earlier one first so only one
     * runs.
     */
    private fun showFinishConfirmation(activityId: String) {
        finishingActivityId = activityId
        finishSaveDeadlineMs = System.currentTimeMillis() + AUTO_SAVE_DELAY_MS
        findViewById<View>(R.id.setupPanel).visibility = View.GONE
        findViewById<View>(R.id.sportPanel).visibility = View.GONE
        findViewById<View>(R.id.dashboardPanel).visibility = View.GONE
        findViewById<View>(R.id.settingsPanel).visibility = View.GONE
        findViewById<View>(R.id.activityLogPanel).visibility = View.GONE
        findViewById<View>(R.id.finishPanel).visibility = View.VISIBLE
        handler.removeCallbacks(finishCountdown)
        handler.post(finishCountdown)
    }

    /**
     * Runs from the save button or when the countdown ends. If the store returns null for the id,
     * nothing is transferred, but the screen still resets to the dashboard.
     */
    private fun confirmFinishedActivity() {
        val id = finishingActivityId ?: return
        handler.removeCallbacks(finishCountdown)
        val activity = activityStore.confirm(id)
        activity?.let { transferCompletedActivity(it, notify = true) }
        finishingActivityId = null
        resetSessionMetrics()
        showDashboard("Saved on watch • phone sync queued")
    }

    /**
     * Cancels the countdown before deleting, so auto-save cannot confirm a deleted id.
     */
    private fun deleteFinishedActivity() {
        val id = finishingActivityId ?: return
        handler.removeCallbacks(finishCountdown)
        activityStore.delete(id)
        finishingActivityId = null
        resetSessionMetrics()
        showDashboard("Activity deleted")
    }

    /**
     * Sends each item from activityStore.pending() again without toasts. A single summary toast is
     * shown only when the user asks.
     */
    private fun retryPendingTransfers(showToast: Boolean) {
        val pending = activityStore.pending()
        pending.forEach { transferCompletedActivity(it, notify = false) }
        if (showToast) {
            Toast.makeText(
                this,
                if (pending.isEmpty()) "Nothing waiting to sync" else "Retrying ${pending.size} activities",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun showActivityLog() {
        findViewById<View>(R.id.setupPanel).visibility = View.GONE
        findViewById<View>(R.id.sportPanel).visibility = View.GONE
        findViewById<View>(R.id.dashboardPanel).visibility = View.GONE
        findViewById<View>(R.id.settingsPanel).visibility = View.GONE
        findViewById<View>(R.id.finishPanel).visibility = View.GONE
        findViewById<View>(R.id.activityLogPanel).visibility = View.VISIBLE
        renderActivityLog()
    }

    /**
     * Lists only confirmed activities, so an unconfirmed standalone save or a helper checkpoint
     * never appears. Retry is disabled when nothing is waiting.
     */
    private fun renderActivityLog() {
        if (!::activityStore.isInitialized) return
        val activities = activityStore.list().filter { it.confirmed }
        val pending = activities.count { !it.synced }
        findViewById<TextView>(R.id.activityLogSummary).text = when {
            activities.isEmpty() -> "No saved activities"
            pending == 0 -> "${activities.size} saved • all synced"
            else -> "${activities.size} saved • $pending waiting for phone"
        }
        findViewById<Button>(R.id.retrySyncButton).isEnabled = pending > 0
        val list = findViewById<LinearLayout>(R.id.activityLogList)
        list.removeAllViews()
        activities.forEach { activity ->
            val seconds = activity.durationMs / 1000
            // For example, 3,725 s shows as 1:02:05 and 125 s as 02:05.
            val duration = if (seconds >= 3_600) {
                String.format("%d:%02d:%02d", seconds / 3_600, (seconds / 60) % 60, seconds % 60)
            } else {
                String.format("%02d:%02d", seconds / 60, seconds % 60)
            }
            val date = java.text.SimpleDateFormat("dd MMM HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(activity.endedAtMs))
            val status = if (activity.synced) "✓ On phone" else "↻ Waiting for phone"
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            val distance = "%.2f km".format(java.util.Locale.US, activity.distanceMeters / 1_000.0)
            val text = "${activity.profile.label} • $distance • ${activity.calories} kcal\n$date • $duration\n$status"
            list.addView(TextView(this).apply {
                setText(text)
                setTextColor(Color.WHITE)
                textSize = 12f
                setPadding(12.dp, 10.dp, 12.dp, 10.dp)
                setBackgroundColor(0xFF13253A.toInt())
            })
        }
    }
    /**
     * Repaints every dashboard page from the current fields. It runs on each tick, sensor event,
     * fix and phone packet, and ends by updating the session buttons.
     */
    private fun renderMetrics() {
        keepDashboardVisuallyUpright()
        val elapsed = effectiveElapsedMillis()
        val zone = currentHeartRateZoneIndex()
        // Progress is the current zone's share of whichever is larger, elapsed time or total zone
        // time. For example, 300,000 ms in zone 3 out of 1,200,000 ms elapsed gives 25 %.
        val zoneTotal = elapsed.coerceAtLeast(zoneDurationsMs.sum())
        val zoneProgress = if (zone in zoneDurationsMs.indices && zoneTotal > 0) {
            ((zoneDurationsMs[zone] * 100L) / zoneTotal).toInt().coerceIn(0, 100)
        } else 0
        // With no zone (index -1), getOrElse gives white.
        val zoneColor = WEAR_HEART_RATE_ZONE_COLORS.getOrElse(zone) { Color.WHITE }
        val durationText = formatElapsed()
        val heartText = heartRateBpm?.toString() ?: "--"
        val clock = "● ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())}"
        listOf(R.id.wallClockValue, R.id.auxClockValue, R.id.timeClockValue, R.id.performanceClockValue)
            .forEach { findViewById<TextView>(it).text = clock }
        findViewById<TextView>(R.id.timeValue).run {
            text = durationText
            // Text longer than five characters, such as 1:02:05, uses the smaller size.
            textSize = if (durationText.length > 5) 34f else 50f
        }
        findViewById<TextView>(R.id.heartRateDurationValue).text = durationText
        // While the phone drives a Helper session its distance is shown, or the watch's own when
        // larger, as effectiveElapsedMillis does for time.
        val shownDistanceMeters =
            if (mode == Mode.HELPER && helperActivitySeen) maxOf(helperDistanceMeters, distanceMeters) else distanceMeters
        val km = shownDistanceMeters / 1000.0
        findViewById<TextView>(R.id.distanceValue).text = "%.2f km".format(java.util.Locale.US, km)
        findViewById<TextView>(R.id.heartRateValue).run { text = heartText; setTextColor(zoneColor) }
        val heartStatus = "$heartText  ${if (zone >= 0) "Z$zone" else "Z--"}"
        listOf(R.id.heartRateCompactValue, R.id.auxHeartRateValue, R.id.timeHeartRateValue).forEach {
            findViewById<TextView>(it).run { text = heartStatus; setTextColor(zoneColor) }
        }
        listOf(R.id.auxHeartIcon, R.id.timeHeartIcon, R.id.performanceHeartIcon, R.id.controlHeartIcon)
            .forEach {
                findViewById<ImageView>(it).imageTintList =
                    android.content.res.ColorStateList.valueOf(zoneColor)
            }
        findViewById<TextView>(R.id.controlHeartRateValue).run { text = heartText; setTextColor(zoneColor) }
        findViewById<TextView>(R.id.performanceZoneValue).run {
            text = if (zone >= 0) "Z$zone • $zoneProgress%" else "Z-- • 0%"
            setTextColor(zoneColor)
        }
        findViewById<TextView>(R.id.heartRateZoneValue).run {
            text = if (zone >= 0) "Z$zone" else "Z--"
            setTextColor(zoneColor)
        }
        // For distance sports the auxiliary field shows kilometres instead of steps.
        findViewById<TextView>(R.id.stepsValue).text =
            if (selectedProfile.sportType.usesDistanceDashboard) "%.2f".format(java.util.Locale.US, km) else sessionSteps.toString()
        findViewById<TextView>(R.id.auxiliaryLabel).text =
            if (selectedProfile.sportType.usesDistanceDashboard) "DISTANCE • km" else "STEPS"
        findViewById<TextView>(R.id.calorieValue).text = "${currentCalories()} kcal"
        listOf(R.id.activityIcon, R.id.auxActivityIcon, R.id.timeActivityIcon, R.id.performanceActivityIcon)
            .forEach {
                findViewById<ImageView>(it).run {
                    setImageResource(iconResource(selectedProfile.category))
                    contentDescription = selectedProfile.label
                }
            }
        val arc = findViewById<HeartRateZoneArcView>(R.id.heartRateArc)
        arc.setThresholdLabelsVisible(
            findViewById<ViewFlipper>(R.id.dashboardFlipper).displayedChild != ZONE_PAGE_INDEX
        )
        // Explicit zone ranges are passed only when they have one entry per zone colour. Otherwise
        // the arc is given the max and resting heart rate.
        if (zoneMinimums.size == WEAR_HEART_RATE_ZONE_COLORS.size) {
            arc.setHeartRate(heartRateBpm, zoneMinimums, zoneMaximums)
        } else {
            arc.setHeartRate(heartRateBpm, maxHeartRate, restingHeartRate)
        }
        arc.setDurations(zoneDurationsMs, elapsed)
        findViewById<HeartRateZoneTimeView>(R.id.heartRateZoneTimes).run {
            if (zoneMinimums.size == WEAR_HEART_RATE_ZONE_COLORS.size) {
                setZoneRanges(zoneMinimums, zoneMaximums)
            } else {
                val fallback = heartRateZones(maxHeartRate, restingHeartRate)
                setZoneRanges(fallback.map { it.minBpm }.toIntArray(), fallback.map { it.maxBpm }.toIntArray())
            }
            setActiveZone(zone)
            setDurations(zoneDurationsMs, elapsed)
        }
        val distanceSport = selectedProfile.sportType.usesDistanceDashboard
        findViewById<TextView>(R.id.performanceLabel).text =
            if (distanceSport) "SPEED • km/h" else "PACE • min/km"
        // Speed in m/s is multiplied by 3.6 for km/h. Pace is 1,000 / speed seconds per km: 2.5
        // m/s gives 400 s, which shows as 6:40. Below 0.2 m/s it shows --:--.
        val speedKmh = currentSpeedMps?.let { "%.1f".format(java.util.Locale.US, it * 3.6) } ?: "--"
        findViewById<TextView>(R.id.paceValue).text = if (distanceSport) speedKmh else {
            val pace = currentSpeedMps?.takeIf { it > 0.2 }?.let { 1_000.0 / it }
            pace?.let { String.format("%d:%02d", (it / 60).toInt(), it.toInt() % 60) } ?: "--:--"
        }
        findViewById<TextView>(R.id.averageValue).text = if (distanceSport) {
            // For example, 5,000 m over 1,200,000 ms averages 15.0 km/h. The same run shown as
            // pace is 1,200 s / 5 km = 240 s, or 4:00 /km.
            if (elapsed > 0) "AVG %.1f km/h".format(java.util.Locale.US, shownDistanceMeters / (elapsed / 1_000.0) * 3.6)
            else "AVG -- km/h"
        } else {
            if (elapsed > 0 && shownDistanceMeters > 0) {
                val pace = elapsed / 1_000.0 / km
                String.format("AVG %d:%02d /km", (pace / 60).toInt(), pace.toInt() % 60)
            } else "AVG --:-- /km"
        }
        renderSessionControls()
    }

    /**
     * The sensorManager check returns early before onCreate has set it up. Display rotation 90
     * gives a view rotation of -90, and 270 gives 90.
     */
    private fun keepDashboardVisuallyUpright() {
        if (!::sensorManager.isInitialized) return
        val screenRotation = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> -90f
            Surface.ROTATION_180 -> 180f
            Surface.ROTATION_270 -> 90f
            else -> 0f
        }
        // Counter-rotate the root view against the display rotation so the
        // dashboard stays upright.
        findViewById<View>(R.id.root).run {
            pivotX = width / 2f
            pivotY = height / 2f
            rotation = screenRotation
        }
    }

    /**
     * For example: started at 0, now 600,000, 60,000 ms of finished pauses and 30,000 ms into the
     * current pause gives 510,000 ms.
     */
    private fun elapsedMillis(now: Long = System.currentTimeMillis()): Long {
        if (startedAtMs == 0L) return 0L
        val currentPause = if (paused) (now - pausedAtMs).coerceAtLeast(0L) else 0L
        return (now - startedAtMs - accumulatedPausedMs - currentPause).coerceAtLeast(0L)
    }

    /**
     * Outside helper mode this is the watch clock. In helper mode it is 0 until a session is
     * claimed. While the phone is active and not paused, its last reported duration grows by the
     * time since that packet: 120,000 ms reported 3 s ago reads 123,000 ms.
     */
    private fun effectiveElapsedMillis(): Long {
        if (mode != Mode.HELPER) return elapsedMillis()
        if (!helperActivitySeen) return 0L
        val reportedPhoneDuration = helperDurationMs.coerceIn(0L, MAX_ACTIVITY_DURATION_MS)
        val projectedPhoneDuration = reportedPhoneDuration + if (helperPhoneActive && !helperPhonePaused) {
            (System.currentTimeMillis() - lastPhoneActivityAtMs).coerceAtLeast(0L)
        } else 0L
        // Take the larger of the projected phone duration and the watch's own
        // clock so the shown time never steps backwards.
        return maxOf(projectedPhoneDuration, elapsedMillis())
    }

    /**
     * Calories come from weight, per-zone time and the effective elapsed time. They are recomputed
     * on each render rather than accumulated.
     */
    private fun currentCalories(): Int = estimateWearCalories(weightKg, zoneDurationsMs, effectiveElapsedMillis())

    /**
     * Uses the explicit ranges only when both arrays have one entry per zone colour. Otherwise
     * zones come from max and resting heart rate; without a heart rate the index is negative.
     */
    private fun currentHeartRateZoneIndex(): Int =
        if (zoneMinimums.size == WEAR_HEART_RATE_ZONE_COLORS.size && zoneMaximums.size == zoneMinimums.size) {
            heartRateZoneIndex(heartRateBpm, zoneMinimums, zoneMaximums)
        } else heartRateZoneIndex(heartRateBpm, maxHeartRate, restingHeartRate)

    private fun formatElapsed(): String {
        val totalSeconds = effectiveElapsedMillis() / 1_000
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds / 60) % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
        else String.format("%02d:%02d", minutes, seconds)
    }

    private fun status(text: String) {
        findViewById<TextView>(R.id.statusText).text = text
    }

    /**
     * Clears session data only. Mode, profile, heart-rate source and phone settings are kept. The
     * cleared state is saved, so a later restore does not bring back the old session.
     */
    private fun resetSessionMetrics() {
        handler.removeCallbacks(ticker)
        recording = false
        paused = false
        startedAtMs = 0L
        pausedAtMs = 0L
        accumulatedPausedMs = 0L
        distanceMeters = 0.0
        currentSpeedMps = null
        helperDistanceMeters = 0.0
        helperSpeedMps = null
        helperDurationMs = 0L
        helperPhoneActive = false
        helperPhonePaused = false
        helperPhoneSessionId = -1L
        helperActivitySeen = false
        lastPhoneActivityAtMs = 0L
        lastHelperCheckpointAtMs = 0L
        heartRateBpm = null
        stepBaseline = null
        sessionSteps = 0
        lastLocation = null
        lastZoneTickAtMs = 0L
        zoneDurationsMs.fill(0L)
        while (route.length() > 0) route.remove(route.length() - 1)
        while (heartRates.length() > 0) heartRates.remove(heartRates.length() - 1)
        // The sensorManager guard lets this run before onCreate has created the managers.
        if (::sensorManager.isInitialized) unregisterLiveSources()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        renderSessionControls()
        renderMetrics()
        persistRuntimeState()
    }

    /**
     * The order of checks matters: a stale phone during a claimed session is reported first,
     * before the connection flag, which might still read true.
     */
    private fun currentModeStatus(): String = when (mode) {
        null -> "Choose a mode"
        Mode.HELPER -> when {
            helperActivitySeen && helperPhoneIsStale() ->
                "${selectedProfile.label} • phone lost • watch recording"
            !phoneConnected -> "Waiting for phone • HR keeps retrying"
            helperPhonePaused -> "Phone activity paused • sending HR"
            helperPhoneActive -> "${selectedProfile.label} • watch GPS + HR • phone linked"
            helperActivitySeen -> "${selectedProfile.label} • watch backup recording"
            else -> "Phone connected • start activity on phone"
        }
        Mode.STANDALONE -> "${selectedProfile.label} • standalone GPS"
    }

    /**
     * Any success result replaces phoneConnected with whether any node is connected, and a failure
     * clears it.
     */
    private fun refreshPhoneConnection() {
        Wearable.getNodeClient(this).connectedNodes.addOnSuccessListener { nodes ->
            phoneConnected = nodes.isNotEmpty()
            renderPhoneConnection()
            if (mode == Mode.HELPER) status(currentModeStatus())
        }.addOnFailureListener {
            phoneConnected = false
            renderPhoneConnection()
        }
    }

    private fun renderPhoneConnection() {
        findViewById<TextView>(R.id.phoneConnectionText).text =
            if (phoneConnected) "Phone: connected" else "Phone: not connected"
        val icon = findViewById<ImageView>(R.id.phoneConnectionIcon)
        icon.imageTintList = android.content.res.ColorStateList.valueOf(
            if (phoneConnected) 0xFF4ADE80.toInt() else 0xFF52667A.toInt()
        )
        icon.contentDescription = getString(
            if (phoneConnected) R.string.wear_phone_connected else R.string.wear_phone_disconnected,
        )
    }

    /**
     * While a helper session is driven by a live phone, the watch hides pause and stop, so control
     * stays with the phone. Once the phone goes stale, the local controls come back.
     */
    private fun renderSessionControls() {
        val remoteHelperIsLive = mode == Mode.HELPER && !helperPhoneIsStale()
        val start = findViewById<ImageButton>(R.id.startButton)
        start.setImageResource(R.drawable.ic_action_start)
        start.contentDescription = getString(R.string.wear_action_start)
        start.backgroundTintList = android.content.res.ColorStateList.valueOf(0xFF2D8CFF.toInt())
        // Start shows only when not recording and when there is no live phone-driven session.
        start.visibility = if ((!remoteHelperIsLive || !helperActivitySeen) && !recording) View.VISIBLE else View.GONE

        findViewById<ImageButton>(R.id.pauseButton).apply {
            setImageResource(if (paused) R.drawable.ic_action_resume else R.drawable.ic_action_pause)
            contentDescription = getString(
                if (paused) R.string.wear_action_resume else R.string.wear_action_pause,
            )
            backgroundTintList = android.content.res.ColorStateList.valueOf(
                if (paused) 0xFF2D8CFF.toInt() else 0xFFF2A93B.toInt()
            )
            visibility = if (!remoteHelperIsLive && recording) View.VISIBLE else View.GONE
        }
        findViewById<ImageButton>(R.id.stopButton).visibility =
            if (!remoteHelperIsLive && recording) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.backButton).visibility =
            if (!remoteHelperIsLive && recording) View.GONE else View.VISIBLE
    }

    /**
     * A claimed session with no accepted packet yet (time 0), or none in the last 15 s, is stale.
     * Outside helper mode it is never stale.
     */
    private fun helperPhoneIsStale(now: Long = System.currentTimeMillis()): Boolean =
        mode == Mode.HELPER &&
            helperActivitySeen &&
            (lastPhoneActivityAtMs == 0L || now - lastPhoneActivityAtMs > PHONE_ACTIVITY_FRESH_MS)

    /**
     * Skipped until the store exists, because reset and render paths can run earlier in onCreate.
     * Null values are saved as markers: speed -1, heart rate 0, step baseline NaN.
     * restoreRuntimeState reads them back as null.
     */
    private fun persistRuntimeState() {
        if (!::activityStore.isInitialized) return
        val editor = getSharedPreferences(RUNTIME_STATE_PREFERENCES, MODE_PRIVATE).edit()
        mode?.let { editor.putString(KEY_RUNTIME_MODE, it.name) } ?: editor.remove(KEY_RUNTIME_MODE)
        editor
            .putString(KEY_RUNTIME_PROFILE, selectedProfile.name)
            .putBoolean(KEY_RUNTIME_RECORDING, recording)
            .putBoolean(KEY_RUNTIME_PAUSED, paused)
            .putLong(KEY_RUNTIME_STARTED_AT, startedAtMs)
            .putLong(KEY_RUNTIME_PAUSED_AT, pausedAtMs)
            .putLong(KEY_RUNTIME_ACCUMULATED_PAUSED, accumulatedPausedMs)
            .putFloat(KEY_RUNTIME_DISTANCE, distanceMeters.toFloat())
            .putFloat(KEY_RUNTIME_SPEED, currentSpeedMps?.toFloat() ?: -1f)
            .putFloat(KEY_RUNTIME_HELPER_DISTANCE, helperDistanceMeters.toFloat())
            .putFloat(KEY_RUNTIME_HELPER_SPEED, helperSpeedMps?.toFloat() ?: -1f)
            .putLong(KEY_RUNTIME_HELPER_DURATION, helperDurationMs)
            .putBoolean(KEY_RUNTIME_HELPER_ACTIVE, helperPhoneActive)
            .putBoolean(KEY_RUNTIME_HELPER_PAUSED, helperPhonePaused)
            .putLong(KEY_RUNTIME_HELPER_SESSION, helperPhoneSessionId)
            .putBoolean(KEY_RUNTIME_HELPER_SEEN, helperActivitySeen)
            .putLong(KEY_RUNTIME_LAST_PHONE_ACTIVITY, lastPhoneActivityAtMs)
            .putInt(KEY_RUNTIME_HEART_RATE, heartRateBpm ?: 0)
            .putFloat(KEY_RUNTIME_STEP_BASELINE, stepBaseline ?: Float.NaN)
            .putInt(KEY_RUNTIME_STEPS, sessionSteps)
            .putString(KEY_RUNTIME_ZONE_DURATIONS, zoneDurationsMs.joinToString(","))
            .apply()
    }

    /**
     * Returns false when no valid mode is stored, which sends onCreate to setup. The profile falls
     * back first to the saved helper profile, then to CYCLE_XC.
     */
    private fun restoreRuntimeState(settings: SharedPreferences): Boolean {
        val state = getSharedPreferences(RUNTIME_STATE_PREFERENCES, MODE_PRIVATE)
        val restoredMode = state.getString(KEY_RUNTIME_MODE, null)
            ?.let { runCatching { Mode.valueOf(it) }.getOrNull() } ?: return false
        mode = restoredMode
        selectedProfile = runCatching {
            WearActivityProfile.valueOf(
                state.getString(
                    KEY_RUNTIME_PROFILE,
                    settings.getString(KEY_HELPER_PROFILE, WearActivityProfile.CYCLE_XC.name),
                )!!,
            )
        }.getOrDefault(WearActivityProfile.CYCLE_XC)
        recording = state.getBoolean(KEY_RUNTIME_RECORDING, false)
        paused = state.getBoolean(KEY_RUNTIME_PAUSED, false)
        startedAtMs = state.getLong(KEY_RUNTIME_STARTED_AT, 0L)
        pausedAtMs = state.getLong(KEY_RUNTIME_PAUSED_AT, 0L)
        accumulatedPausedMs = state.getLong(KEY_RUNTIME_ACCUMULATED_PAUSED, 0L).coerceAtLeast(0L)
        distanceMeters = state.getFloat(KEY_RUNTIME_DISTANCE, 0f).toDouble().coerceAtLeast(0.0)
        currentSpeedMps = state.getFloat(KEY_RUNTIME_SPEED, -1f).takeIf { it >= 0f }?.toDouble()
        helperDistanceMeters = state.getFloat(KEY_RUNTIME_HELPER_DISTANCE, 0f).toDouble().coerceAtLeast(0.0)
        helperSpeedMps = state.getFloat(KEY_RUNTIME_HELPER_SPEED, -1f).takeIf { it >= 0f }?.toDouble()
        helperDurationMs = state.getLong(KEY_RUNTIME_HELPER_DURATION, 0L).coerceIn(0L, MAX_ACTIVITY_DURATION_MS)
        helperPhoneActive = state.getBoolean(KEY_RUNTIME_HELPER_ACTIVE, false)
        helperPhonePaused = state.getBoolean(KEY_RUNTIME_HELPER_PAUSED, false)
        helperPhoneSessionId = state.getLong(KEY_RUNTIME_HELPER_SESSION, -1L)
        // The session only counts as claimed if a positive session id was saved with the flag.
        helperActivitySeen = state.getBoolean(KEY_RUNTIME_HELPER_SEEN, false) &&
            helperPhoneSessionId > 0
        lastPhoneActivityAtMs = state.getLong(KEY_RUNTIME_LAST_PHONE_ACTIVITY, 0L)
        heartRateBpm = state.getInt(KEY_RUNTIME_HEART_RATE, 0).takeIf { it > 0 }
        stepBaseline = state.getFloat(KEY_RUNTIME_STEP_BASELINE, Float.NaN).takeIf { it.isFinite() }
        sessionSteps = state.getInt(KEY_RUNTIME_STEPS, 0).coerceAtLeast(0)
        decodeLongArray(state.getString(KEY_RUNTIME_ZONE_DURATIONS, null)).forEachIndexed { index, value ->
            if (index < zoneDurationsMs.size) zoneDurationsMs[index] = value.coerceAtLeast(0L)
        }
        if (helperActivitySeen) {
            // Merge in the helper checkpoint saved on the watch, which also
            // holds the route and heart-rate samples.
            activityStore.find("helper-$helperPhoneSessionId")?.let { retained ->
                startedAtMs = retained.startedAtMs.takeIf { it > 0L } ?: startedAtMs
                distanceMeters = maxOf(distanceMeters, retained.distanceMeters)
                sessionSteps = maxOf(sessionSteps, retained.steps)
                replaceJsonArray(route, retained.route)
                replaceJsonArray(heartRates, retained.heartRates)
                val restoredZones = minOf(zoneDurationsMs.size, retained.zoneDurationsMs.length())
                for (index in 0 until restoredZones) {
                    zoneDurationsMs[index] =
                        maxOf(zoneDurationsMs[index], retained.zoneDurationsMs.optLong(index))
                }
            }
        }
        // Resetting the zone reference to now means the time spent while the activity was gone is
        // not added to any zone.
        lastZoneTickAtMs = if (recording && !paused) System.currentTimeMillis() else 0L
        return true
    }

    /**
     * Empties the destination in place and copies each element, keeping the same array instance
     * referenced by the fields.
     */
    private fun replaceJsonArray(destination: JSONArray, source: JSONArray) {
        while (destination.length() > 0) destination.remove(destination.length() - 1)
        for (index in 0 until source.length()) destination.put(source.get(index))
    }

    /**
     * A null or empty string gives an empty array, and unparsable parts are skipped: "x,5" gives
     * [5].
     */
    private fun decodeIntArray(value: String?): IntArray =
        value.orEmpty().split(",").mapNotNull { it.toIntOrNull() }.toIntArray()

    private fun decodeLongArray(value: String?): LongArray =
        value.orEmpty().split(",").mapNotNull { it.toLongOrNull() }.toLongArray()

    /**
     * Blocked while recording. Switching clears the current heart rate and detaches sources; the
     * new source attaches at the next session start or resume.
     */
    private fun toggleHeartRateSource() {
        if (recording) {
            Toast.makeText(this, "Stop the activity before changing HR source", Toast.LENGTH_SHORT).show()
            return
        }
        heartRateSource = if (heartRateSource == HeartRateSource.WATCH) HeartRateSource.BLE_BELT else HeartRateSource.WATCH
        heartRateBpm = null
        heartRateSourceStatus = if (heartRateSource == HeartRateSource.WATCH) "Watch sensor" else "HR belt selected"
        getSharedPreferences(PHONE_SETTINGS_PREFERENCES, MODE_PRIVATE).edit()
            .putString(KEY_HEART_RATE_SOURCE, heartRateSource.name)
            .apply()
        unregisterLiveSources()
        renderHeartRateSource()
    }

    private fun renderHeartRateSource() {
        if (!::sensorManager.isInitialized) return
        findViewById<TextView>(R.id.heartRateSourceText).text = "HR: $heartRateSourceStatus"
        findViewById<Button>(R.id.heartRateSourceButton).text =
            if (heartRateSource == HeartRateSource.WATCH) "USE HR BELT" else "USE WATCH HR"
    }

    /**
     * The one entry point for watch-sensor and belt readings. It forwards to the ERG broadcaster
     * if that is running. While recording, it keeps a [time, bpm] pair.
     */
    private fun acceptHeartRate(bpm: Int) {
        val now = System.currentTimeMillis()
        heartRateBpm = bpm
        if (::ergHeartRateBroadcaster.isInitialized && ergHeartRateBroadcaster.running) {
            ergHeartRateBroadcaster.updateHeartRate(bpm)
        }
        if (recording) heartRates.put(JSONArray().put(now).put(bpm))
        // While a phone session is active, samples are also buffered and sent
        // to the ERG endpoint as history.
        if (recording && mode == Mode.HELPER && helperActivitySeen && !helperPhonePaused &&
            helperPhoneSessionId > 0 && ::helperHeartRateBuffer.isInitialized
        ) {
            helperHeartRateBuffer.append(now, bpm)?.let {
                ergHeartRateBroadcaster.sendHeartRateHistory(listOf(it))
            }
        }
        if (mode == Mode.HELPER) publishHelperTelemetry(force = true)
        persistRuntimeState()
        renderMetrics()
    }

    /**
     * Turning the broadcast off needs no permissions. Turning it on needs the advertise and
     * connect permissions first on Android 12 and later.
     */
    private fun toggleErgHeartRateBroadcast() {
        if (ergHeartRateBroadcastEnabled) {
            ergHeartRateBroadcastEnabled = false
            ergHeartRateBroadcaster.stop()
            saveErgHeartRateBroadcastPreference(); renderErgHeartRateBroadcast(); return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val missing = listOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT).any {
                !permissionGranted(it)
            }
            if (missing) {
                advertisePermissionLauncher.launch(
                    arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
                )
                return
            }
        }
        enableErgHeartRateBroadcast()
    }

    private fun enableErgHeartRateBroadcast() {
        ergHeartRateBroadcastEnabled = true
        saveErgHeartRateBroadcastPreference()
        ergHeartRateBroadcaster.start()
        renderErgHeartRateBroadcast()
    }

    private fun saveErgHeartRateBroadcastPreference() {
        getSharedPreferences(PHONE_SETTINGS_PREFERENCES, MODE_PRIVATE).edit()
            .putBoolean(KEY_ERG_HR_BROADCAST, ergHeartRateBroadcastEnabled)
            .apply()
    }

    private fun renderErgHeartRateBroadcast() {
        if (!::ergHeartRateBroadcaster.isInitialized) return
        findViewById<TextView>(R.id.ergHeartRateStatusText).text = ergHeartRateStatus
        findViewById<Button>(R.id.ergHeartRateButton).apply {
            text = if (ergHeartRateBroadcastEnabled) "STOP ERG HR" else "SEND HR TO ERG"
            backgroundTintList = android.content.res.ColorStateList.valueOf(
                if (ergHeartRateBroadcastEnabled) 0xFFE05263.toInt() else 0xFF7557D3.toInt()
            )
        }
    }

    /**
     * If a standalone stop opens the confirmation panel, the app stays open for it. Otherwise
     * callbacks, sources and keep-screen-on are cleared before the task is removed.
     */
    private fun exitXMan() {
        if (recording) {
            stopSession()
            if (mode == Mode.STANDALONE) return // The confirmation screen remains in the foreground.
        }
        if (mode == Mode.HELPER) publishHelperTelemetry()
        handler.removeCallbacksAndMessages(null)
        unregisterLiveSources()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        finishAndRemoveTask()
    }

    /**
     * Fine location is always listed. Activity recognition is needed for step counting. The
     * heart-rate permission name depends on the API level, a belt needs scan and connect, and
     * helper mode adds advertise. BLUETOOTH_CONNECT can appear twice.
     */
    private fun requiredPermissions(): List<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!selectedProfile.sportType.usesDistanceDashboard || mode == Mode.HELPER) {
            add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        if (heartRateSource == HeartRateSource.WATCH) {
            add(
                if (Build.VERSION.SDK_INT >= 36) "android.permission.health.READ_HEART_RATE"
                else Manifest.permission.BODY_SENSORS,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (mode == Mode.HELPER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    private fun permissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Turns density-independent pixels into rounded pixels using the current display density.
     */
    private val Int.dp: Int get() = (this * resources.displayMetrics.density).roundToInt()

    private companion object {
        const val PHONE_SETTINGS_PREFERENCES = "phone-settings"
        const val KEY_MAX_HEART_RATE = "max-heart-rate"
        const val KEY_RESTING_HEART_RATE = "resting-heart-rate"
        const val KEY_ERG_HR_BROADCAST = "erg-heart-rate-broadcast"
        const val KEY_HEART_RATE_SOURCE = "heart-rate-source"
        const val KEY_HELPER_PROFILE = "helper-profile"
        const val KEY_AGE_YEARS = "age-years"
        const val KEY_HEIGHT_CM = "height-cm"
        const val KEY_WEIGHT_KG = "weight-kg"
        const val KEY_ZONE_MINIMUMS = "zone-minimums"
        const val KEY_ZONE_MAXIMUMS = "zone-maximums"
        // Used whenever no positive max heart rate comes from settings or the phone.
        const val DEFAULT_MAX_HEART_RATE = 190
        const val AUTO_SAVE_DELAY_MS = 10_000L
        // The minimum gap between non-forced helper checkpoints, checked against
        // lastHelperCheckpointAtMs.
        const val HELPER_CHECKPOINT_MS = 10_000L
        // The flipper page holding the zone-time view, where the arc hides its threshold labels.
        const val ZONE_PAGE_INDEX = 4
        const val MAX_LOCATION_ACCURACY_METERS = 40f
        const val MAX_LOCATION_JUMP_METERS = 150.0
        // Seven days in milliseconds. Phone-reported and restored durations are capped at this
        // value.
        const val MAX_ACTIVITY_DURATION_MS = 604_800_000L
        // The window within which a phone packet counts as fresh. The same value marks a claimed
        // phone session as stale.
        const val PHONE_ACTIVITY_FRESH_MS = 15_000L
        const val BATTERY_SAVER_THRESHOLD_PERCENT = 30
        const val BATTERY_CHECK_INTERVAL_MS = 30_000L
        // Runtime session state is kept in its own preferences file, separate from the
        // phone-settings values.
        const val RUNTIME_STATE_PREFERENCES = "wear-runtime-state"
        const val KEY_RUNTIME_MODE = "mode"
        const val KEY_RUNTIME_PROFILE = "profile"
        const val KEY_RUNTIME_RECORDING = "recording"
        const val KEY_RUNTIME_PAUSED = "paused"
        const val KEY_RUNTIME_STARTED_AT = "started-at"
        const val KEY_RUNTIME_PAUSED_AT = "paused-at"
        const val KEY_RUNTIME_ACCUMULATED_PAUSED = "accumulated-paused"
        const val KEY_RUNTIME_DISTANCE = "distance"
        const val KEY_RUNTIME_SPEED = "speed"
        const val KEY_RUNTIME_HELPER_DISTANCE = "helper-distance"
        const val KEY_RUNTIME_HELPER_SPEED = "helper-speed"
        const val KEY_RUNTIME_HELPER_DURATION = "helper-duration"
        const val KEY_RUNTIME_HELPER_ACTIVE = "helper-active"
        const val KEY_RUNTIME_HELPER_PAUSED = "helper-paused"
        const val KEY_RUNTIME_HELPER_SESSION = "helper-session"
        const val KEY_RUNTIME_HELPER_SEEN = "helper-seen"
        const val KEY_RUNTIME_LAST_PHONE_ACTIVITY = "last-phone-activity"
        const val KEY_RUNTIME_HEART_RATE = "heart-rate"
        const val KEY_RUNTIME_STEPS = "steps"
        const val KEY_RUNTIME_STEP_BASELINE = "step-baseline"
        const val KEY_RUNTIME_ZONE_DURATIONS = "zone-durations"
    }
}
