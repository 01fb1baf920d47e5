package com.valmevia.xman.wear

import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

@Config(shadows = [RecordingGattServer::class])
class HelperModeTest : WatchTest() {
    private fun phoneActivity(sessionId: Long, active: Boolean) = phoneItem("/xman/helper/phone-activity") {
        putLong("session_id", sessionId)
        putLong("updated_at", ShadowSystem.currentTimeMillis())
        putBoolean("active", active)
        putString("sport_type", "ROW")
        putDouble("distance_m", 1234.0)
        putLong("duration_ms", 60_000L)
    }

    private fun startHelper() {
        grantAll()
        bluetoothAdapter()
        launch()
        click(R.id.helperButton)
    }

    @Test
    fun helperFollowsPhoneSessionKeepsBackupAndSavesItOnce() {
        startHelper()
        assertEquals("Waiting for phone • HR keeps retrying", text(R.id.statusText))
        var transfers = 0
        Wearable.getDataClient(app).addListener { events ->
            transfers += events.count { it.dataItem.uri.path == "/xman/activity/helper-42" }
        }
        Wearable.connectPhone(app, "phone")
        phoneItem("/xman/settings") { putInt("max_heart_rate", 180) }
        phoneActivity(42, active = true)
        assertEquals("Kayak • watch GPS + HR • phone linked", text(R.id.statusText))
        assertEquals("01:00" to "1.23 km", text(R.id.timeValue) to text(R.id.distanceValue))
        heartRate(130)
        advance(10)
        // Not confirmed while the phone session is still active.
        assertFalse(store().find("helper-42")!!.confirmed)

        // The process dies; the relaunch merges the checkpoint with its heart-rate samples.
        controller.pause().stop().destroy()
        launch()
        advance(16)
        assertEquals("Kayak • phone lost • watch recording", text(R.id.statusText))
        val transfersBefore = transfers
        phoneActivity(42, active = false)
        val saved = store().find("helper-42")!!
        assertTrue(saved.confirmed)
        assertEquals(1, saved.heartRates.length())
        // Repeating the finish and reactivating the finished session must not transfer it again.
        phoneActivity(42, active = false)
        phoneActivity(42, active = true)
        assertEquals(transfersBefore + 1, transfers)
        assertEquals("Kayak • watch backup recording", text(R.id.statusText))
    }

    @Test
    fun telemetryReachesThePhoneAsItemAndMessage() {
        Wearable.connectPhone(app, "phone")
        startHelper()
        phoneActivity(7, active = true)
        heartRate(140)
        var telemetry = 0
        Wearable.getDataClient(app).dataItems.addOnSuccessListener { items ->
            telemetry = DataMapItem.fromDataItem(items.single { it.uri.path == "/xman/helper/telemetry" })
                .dataMap.getInt("heart_rate")
        }
        idle()
        assertEquals(140, telemetry)
        val message = Wearable.messagesSentTo(app, "phone").last { it.path == "/xman/helper/telemetry-message" }
        assertEquals(140, JSONObject(String(message.data)).getInt("heart_rate"))
        click(R.id.backButton)
        assertEquals("Phone: connected", text(R.id.phoneConnectionText))
    }

    @Test
    fun pingIsAnsweredWithAckAndAckMarksPhoneConnected() {
        launch()
        click(R.id.setupSettingsButton)
        assertEquals("Phone: not connected", text(R.id.phoneConnectionText))
        Wearable.connectPhone(app, "phone")
        Wearable.sendFromPhone(app, "phone", "/xman/helper/ping", ByteArray(0))
        idle()
        assertEquals(listOf("/xman/helper/ack"), Wearable.messagesSentTo(app, "phone").map { it.path })
        assertEquals("Phone: connected", text(R.id.phoneConnectionText))
        Wearable.dropPhone(app, "phone")
        controller.pause().resume()
        idle()
        assertEquals("Phone: not connected", text(R.id.phoneConnectionText))
        Wearable.sendFromPhone(app, "phone", "/xman/helper/ack", ByteArray(0))
        idle()
        assertEquals("Phone: connected", text(R.id.phoneConnectionText))
    }

    @Test
    fun heartRateHistoryIsNumberedAndServedFromTheRequestedSequence() {
        startHelper()
        val server = subscribedErgServer(PHONE_LINK_SERVICE, HEART_RATE_HISTORY)
        Wearable.sendFromPhone(app, "phone", "/xman/helper/phone-activity-message", payload(7, flags = 1, sport = SportType.BIKE))
        idle()
        assertEquals("Enduro • watch GPS + HR • phone linked", text(R.id.statusText))
        listOf(120, 125, 130).forEach(::heartRate)
        Wearable.sendFromPhone(app, "phone", "/xman/helper/phone-activity-message", payload(7, flags = 1, sequence = 1))
        idle()
        // Each notification holds session, sequence, time and bpm.
        val history = notified(server, HEART_RATE_HISTORY).map { value ->
            ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).let { listOf(it.long, it.int.toLong(), it.long, it.short.toLong()) }
        }
        // Five notifications: three live samples, then two replayed from sequence 1.
        assertEquals(5, history.size)
        assertEquals(listOf(7L, 1L, 125L), history[3].let { listOf(it[0], it[1], it[3]) })
        assertEquals(listOf(7L, 2L, 130L), history[4].let { listOf(it[0], it[1], it[3]) })
    }

    @Test
    fun packetFilterRules() {
        // A stale packet is refused whatever else holds.
        assertFalse(shouldAcceptPhoneActivityPacket(5, true, false, -1, false))
        // A first session, or a new one after a finalized session, is accepted.
        assertTrue(shouldAcceptPhoneActivityPacket(5, true, true, -1, false))
        assertTrue(shouldAcceptPhoneActivityPacket(6, true, true, 5, false))
        // While recording: the same session always; another only when it is active.
        assertTrue(shouldAcceptPhoneActivityPacket(5, false, true, 5, true))
        assertTrue(shouldAcceptPhoneActivityPacket(6, true, true, 5, true))
        assertFalse(shouldAcceptPhoneActivityPacket(6, false, true, 5, true))
        // A finalized session is neither restarted nor finalized again.
        assertFalse(shouldAcceptPhoneActivityPacket(5, true, true, 5, false))
        assertFalse(shouldAcceptPhoneActivityPacket(5, false, true, 5, false))
    }

    @Test
    fun heartRateBufferRules() {
        val buffer = HelperHeartRateBuffer(app)
        // No session has begun, so nothing is recorded.
        assertNull(buffer.append(1L, 100))
        buffer.beginSession(3)
        buffer.append(1L, 100)
        buffer.beginSession(3)
        // The repeated beginSession kept the numbering, so this sample is 1.
        assertEquals(1, buffer.append(2L, 101)!!.sequence)
        buffer.beginSession(4)
        // A new session numbers from 0; session 3 was flushed to disk on the switch.
        assertEquals(0, buffer.append(3L, 102)!!.sequence)
        buffer.flush()
        val restarted = HelperHeartRateBuffer(app)
        restarted.beginSession(3)
        // Sequences 0 and 1 are on disk, so numbering resumes at 2.
        assertEquals(2, restarted.append(4L, 103)!!.sequence)
        // 101 comes from disk and 103 from the unwritten samples.
        assertEquals(listOf(101, 103), restarted.samplesFrom(3, 1).map { it.bpm })
        // A session with no file and no pending samples gives nothing.
        assertEquals(emptyList<HelperHeartRateSample>(), restarted.samplesFrom(9, 0))
    }
}
