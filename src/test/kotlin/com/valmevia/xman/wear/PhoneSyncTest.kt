/*
 * Checks how the watch reacts to what the phone writes to the shared data layer. Phone settings
 * set the heart-rate zones and calories and are still there after a relaunch. Activity
 * acknowledgements update the activity log. A relaunch resumes a recording and confirms an
 * activity left unconfirmed. Each test grants permissions, launches through WatchTest and plays
 * the phone with phoneItem.
 */
package com.valmevia.xman.wear

import android.view.ViewGroup
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class PhoneSyncTest : WatchTest() {
    /**
     * Max 200, resting 50 and 100 kg are always the same here. Only the zone bounds vary, given as
     * two parallel lists of lower and upper bpm.
     */
    private fun phoneSettings(zoneMinimums: List<Int>, zoneMaximums: List<Int>) = phoneItem("/xman/settings") {
        putInt("max_heart_rate", 200)
        putInt("resting_heart_rate", 50)
        putDouble("weight_kg", 100.0)
        putIntegerArrayList("heart_rate_zone_min_bpm", ArrayList(zoneMinimums))
        putIntegerArrayList("heart_rate_zone_max_bpm", ArrayList(zoneMaximums))
    }

    @Test
    fun phoneSettingsSetZonesAndCaloriesAndAreKept() {
        grantAll()
        launch()
        phoneSettings(listOf(0, 90, 110, 130, 150, 170), listOf(89, 109, 129, 149, 169, 200))
        startStandalone("Extras")
        heartRate(155)
        advance(60)
        assertEquals("Z4" to "16 kcal", text(R.id.heartRateZoneValue) to text(R.id.calorieValue))

        // A new launch reads the cached settings before the phone is asked again.
        controller.pause().stop().destroy()
        // create() alone runs only onCreate, so the zone read next is what the activity shows
        // before start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals("Z4", text(R.id.heartRateZoneValue))
        controller.start().resume()
        idle()

        // Zones of the wrong length give way to zones derived from max and resting heart rate.
        phoneSettings(listOf(0, 90, 110, 130, 150), listOf(89, 109, 129, 149, 169))
        // The five-entry lists are dropped, and with max 200 and resting 50 the same 155 bpm now
        // lands in Z3 instead of the phone's Z4.
        assertEquals("Z3", text(R.id.heartRateZoneValue))

        // A heart rate below the first zone (resting 50) is Z0.
        heartRate(45)
        assertEquals("Z0", text(R.id.heartRateZoneValue))
    }

    @Test
    fun activityLogListsSavedActivitiesRetriesAndMarksAcknowledged() {
        grantAll()
        launch()
        repeat(2) {
            startStandalone("Extras")
            click(R.id.stopButton)
            click(R.id.saveActivityButton)
            click(R.id.backButton)
            click(R.id.changeModeButton)
        }
        var transfers = 0
        // The listener is added after both saves have been delivered, so it counts only the writes
        // the retry makes under /xman/activity/.
        Wearable.getDataClient(app).addListener { events ->
            transfers += events.count { it.dataItem.uri.path!!.startsWith("/xman/activity/") }
        }
        click(R.id.setupSettingsButton)
        click(R.id.activityLogButton)
        assertEquals("2 saved • 2 waiting for phone", text(R.id.activityLogSummary))
        assertEquals(2, activity.findViewById<ViewGroup>(R.id.activityLogList).childCount)
        click(R.id.retrySyncButton)
        assertEquals("Retrying 2 activities" to 2, ShadowToast.getTextOfLatestToast() to transfers)
        // The acknowledgement's map is empty, so only its path names which activity, here the
        // first one in the store.
        phoneItem("/xman/activity-ack/${store().list().first().id}") {}
        assertEquals("2 saved • 1 waiting for phone", text(R.id.activityLogSummary))
    }

    @Test
    fun relaunchResumesRecordingAndRecoversUnconfirmedActivity() {
        grantAll()
        launch()
        startStandalone("Extras")
        advance(30)
        controller.pause().stop().destroy()
        launch()
        assertTrue(shown(R.id.dashboardPanel))
        advance(5)
        // 30 s before the relaunch plus 5 s after it gives 00:35, so recording time carries across
        // the destroyed activity.
        assertEquals("00:35", text(R.id.timeValue))

        click(R.id.stopButton)
        // single() fails unless stopping left exactly one activity in the store.
        val unconfirmed = store().list().single()
        controller.pause().stop().destroy()
        launch()
        assertTrue(store().find(unconfirmed.id)!!.confirmed)
    }
}
