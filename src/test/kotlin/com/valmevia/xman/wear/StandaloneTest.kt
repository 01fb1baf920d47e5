/*
 * Exercises MainActivity in standalone mode, with no phone connected. It covers setup navigation,
 * the sport picker, heart-rate, step, GPS and calorie readings, refused permissions, pause, the
 * finish panel, dashboard swipes, settings guards and the battery saver. Every action goes through
 * WatchTest helpers, which run the main looper afterwards, and then the test reads back texts,
 * visibility or the activity store. Time moves only through advance, so each expected clock value
 * follows from the seconds advanced.
 */
package com.valmevia.xman.wear

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class StandaloneTest : WatchTest() {
    @Test
    fun launchShowsSetupScreen() {
        launch()
        assertTrue(shown(R.id.setupPanel))
        assertFalse(shown(R.id.dashboardPanel))
        assertEquals(listOf("Helper", "Standalone", "Settings"),
            listOf(R.id.helperButton, R.id.standaloneButton, R.id.setupSettingsButton).map(::text))
        click(R.id.setupSettingsButton)
        assertTrue(shown(R.id.settingsPanel))
        click(R.id.settingsBackButton)
        assertTrue(shown(R.id.setupPanel))
    }

    @Test
    fun pickingAnActivityOpensSubtypesAndGoesBack() {
        launch()
        click(R.id.standaloneButton)
        val grid = activity.findViewById<ViewGroup>(R.id.sportGrid)
        // The grid first holds 8 top-level tiles. Picking Cycling replaces them with 4 subtypes in
        // the same grid, and back brings the 8 back.
        assertEquals("Choose activity" to 8, text(R.id.sportTitle) to grid.childCount)
        pick("Cycling")
        assertEquals("Cycling type" to 4, text(R.id.sportTitle) to grid.childCount)
        click(R.id.sportBackButton)
        assertEquals("Choose activity" to 8, text(R.id.sportTitle) to grid.childCount)
        pick("Extras")
        assertTrue(shown(R.id.dashboardPanel))
        assertEquals("Other • standalone GPS", text(R.id.statusText))
    }

    @Test
    fun recordingShowsHeartRateZoneCaloriesAndFilteredGpsDistance() {
        grantAll()
        launch()
        startStandalone("Cycling", "XC")
        // The heart rate is sent before advance, so the whole minute counts at 150 bpm.
        heartRate(150)
        advance(60)
        assertEquals("01:00", text(R.id.timeValue))
        assertEquals("Z3 • 100%", text(R.id.performanceZoneValue))
        assertEquals("9 kcal", text(R.id.calorieValue))
        location(45.0, 7.0)
        location(45.0009, 7.0, speed = 5f) // 100 m
        location(45.002, 7.0, accuracy = 100f) // too inaccurate: ignored
        location(45.02, 7.0) // a jump: no distance, new reference
        location(45.0205, 7.0, speed = 5f) // 56 m
        // 100 m plus 56 m gives 0.156 km, shown as 0.16 km; the inaccurate fix and the jump add
        // nothing.
        assertEquals("0.16 km", text(R.id.distanceValue))
        // 18.0 matches the last fix's 5 m/s expressed in km/h: 5 × 3.6.
        assertEquals("18.0", text(R.id.paceValue))
    }

    @Test
    fun stepSportCountsStepsFromTheFirstReading() {
        grantAll()
        launch()
        startStandalone("Extras")
        steps(1000)
        steps(1042)
        location(45.0, 7.0, speed = 2.5f)
        // The first reading, 1000, is the baseline, so a total of 1042 shows 42 steps.
        assertEquals("STEPS" to "42", text(R.id.auxiliaryLabel) to text(R.id.stepsValue))
        // 2.5 m/s is 400 s per km, which reads 6:40.
        assertEquals("6:40", text(R.id.paceValue))
        // Time without heart rate is charged at MET 7: 7 x 3.5 x 75 / 200 per minute.
        advance(60)
        // The formula in the comment above gives 9.19 kcal for the minute, shown as 9.
        assertEquals("9 kcal", text(R.id.calorieValue))
    }

    @Test
    fun refusedPermissionsSayWhyAndRecordNothing() {
        launch()
        startStandalone("Extras")
        // Starting asked for permissions; the test answers that last request by denying every
        // permission it listed.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        // idle runs whatever handling of the refusal was queued on the main looper, so the status
        // text is read after it.
        idle()
        assertEquals("Heart-rate and activity permissions are required; GPS is also required standalone.", text(R.id.statusText))
        assertTrue(shown(R.id.startButton))
        assertFalse(shown(R.id.stopButton))
    }

    @Test
    fun pauseStopsClockAndZoneTime() {
        grantAll()
        launch()
        startStandalone("Extras")
        heartRate(150)
        advance(10)
        click(R.id.pauseButton)
        advance(30)
        // The 30 s advanced while paused add nothing; the 5 s after resuming bring the clock to
        // 00:15.
        assertEquals("00:10", text(R.id.timeValue))
        click(R.id.pauseButton)
        advance(5)
        assertEquals("00:15", text(R.id.timeValue))
        click(R.id.stopButton)
        click(R.id.saveActivityButton)
        val saved = store().list().single()
        // Index 3 of zoneDurationsMs equals the whole 15 s, so zone time also stopped during the
        // pause.
        assertEquals(15_000L to 15_000L, saved.durationMs to saved.zoneDurationsMs.getLong(3))
    }

    @Test
    fun finishSavesDeletesOrSavesItselfAfterCountdown() {
        grantAll()
        launch()
        startStandalone("Extras")
        click(R.id.stopButton)
        assertTrue(shown(R.id.finishPanel))
        assertEquals("Saving automatically in 10s", text(R.id.finishCountdownText))
        click(R.id.saveActivityButton)
        val saved = store().list().single()
        assertTrue(saved.confirmed)
        assertTrue("/xman/activity/${saved.id}" in phoneItemPaths())
        assertEquals("Saved on watch • phone sync queued", text(R.id.statusText))

        click(R.id.startButton)
        click(R.id.stopButton)
        click(R.id.deleteActivityButton)
        // Delete drops only the second recording; the first saved id stays.
        assertEquals(listOf(saved.id), store().list().map { it.id })

        click(R.id.startButton)
        click(R.id.stopButton)
        advance(11)
        // The countdown starts at 10 s and advancing 11 s passes it, so the third recording saves
        // itself. That makes two confirmed activities, since the deleted one is gone.
        assertEquals(2, store().list().count { it.confirmed })
        assertTrue(shown(R.id.dashboardPanel))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun dashboardSwipesAndZonePage() {
        grantAll()
        launch()
        startStandalone("Extras")
        heartRate(100)
        advance(5)
        heartRate(160)
        advance(3)
        val flipper = activity.findViewById<ViewFlipper>(R.id.dashboardFlipper)
        val arc = activity.findViewById<HeartRateZoneArcView>(R.id.heartRateArc)
        val zones = activity.findViewById<HeartRateZoneTimeView>(R.id.heartRateZoneTimes)
        fun labelsShown() = ReflectionHelpers.getField<Boolean>(arc, "thresholdLabelsVisible")
        // The expected indices pin down how swipes move between pages: left goes to 1, up to 2,
        // right from page 2 to 5, and down from 5 to 4.
        swipe(flipper, -200f, 0f)
        assertEquals(1, flipper.displayedChild)
        swipe(flipper, 0f, -300f)
        assertEquals(2, flipper.displayedChild)
        swipe(flipper, 200f, 0f)
        assertEquals(5, flipper.displayedChild)
        swipe(flipper, 0f, 300f)
        assertEquals(4, flipper.displayedChild)
        assertFalse(labelsShown())

        val canvas = Canvas(Bitmap.createBitmap(zones.width, zones.height, Bitmap.Config.ARGB_8888))
        zones.draw(canvas)
        val drawn = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        // Z1 (95-114) was held for 5 s at 100 bpm and Z4 for 3 s at 160 bpm, so the zone page
        // draws both bounds and both times.
        assertTrue(drawn.containsAll(listOf("Z1", "95-114", "00:05", "Z4", "00:03")))
        assertEquals("Heart-rate zone Z4", zones.contentDescription)

        // A downward swipe on the zone view itself goes to page 3, where the arc's labels come on.
        // labelsShown reads that private field by reflection.
        swipe(zones, 0f, 300f)
        assertEquals(3, flipper.displayedChild)
        assertTrue(labelsShown())
        swipe(flipper, 0f, -300f)
        swipe(zones, 200f, 0f)
        assertEquals(5, flipper.displayedChild)
    }

    @Test
    fun settingsActionsGuardTheRecording() {
        grantAll()
        launch()
        startStandalone("Extras")
        click(R.id.backButton)
        click(R.id.resetValuesButton)
        // While recording, reset is refused with a toast. Exit opens the finish panel instead of
        // finishing. Only after saving and returning to setup does exit finish the activity.
        assertEquals("Stop the activity before resetting", ShadowToast.getTextOfLatestToast())
        click(R.id.exitAppButton)
        assertTrue(shown(R.id.finishPanel))
        assertFalse(activity.isFinishing)
        click(R.id.saveActivityButton)
        click(R.id.backButton)
        click(R.id.changeModeButton)
        assertTrue(shown(R.id.setupPanel))
        click(R.id.exitAppButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lowBatteryTurnsSaverOnUntilCharging() {
        grantAll()
        launch()
        startStandalone("Extras")
        // Tests only the keep-screen-on bit of the window flags.
        fun screenKeptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // The broadcast is sticky and reports 30 out of 100 with the given charging status, so a
        // receiver registered later still gets the latest one.
        fun battery(status: Int) = app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status),
        )
        assertTrue(screenKeptOn())
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING)
        // 31 s are advanced after each change. Discharging at 30% clears keep-screen-on within
        // that time, and charging sets it again.
        advance(31)
        assertFalse(screenKeptOn())
        battery(BatteryManager.BATTERY_STATUS_CHARGING)
        advance(31)
        assertTrue(screenKeptOn())
    }
}
