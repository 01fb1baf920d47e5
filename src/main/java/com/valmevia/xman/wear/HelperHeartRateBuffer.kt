package com.valmevia.xman.wear

import android.content.Context
import java.io.File

data class HelperHeartRateSample(
    val sessionId: Long,
    val sequence: Int,
    val timestampMs: Long,
    val bpm: Int,
)

/**
 * Heart-rate samples of the phone's session, numbered from 0 within each session so that the phone
 * can fetch what it missed. Each session is one "<sessionId>.csv" file of "sequence,time,bpm" lines
 * in the app's private files directory; flush() appends the samples not yet written.
 */
class HelperHeartRateBuffer(context: Context) {
    private val directory = File(context.filesDir, "helper-heart-rate").apply { mkdirs() }
    /**
     * -1 until beginSession(); append() refuses samples until then.
     */
    private var sessionId = -1L
    private var nextSequence = 0
    private val unwritten = mutableListOf<HelperHeartRateSample>()

    fun beginSession(sessionId: Long) {
        // The same session again keeps its numbering and its unwritten samples.
        if (sessionId == this.sessionId) return
        // This runs before sessionId changes, so pending samples go to the old session's file.
        flush()
        this.sessionId = sessionId
        // After a restart the numbering goes on from what is already on disk for this session.
        nextSequence = read(sessionId).lastOrNull()?.sequence?.plus(1) ?: 0
    }

    /**
     * Returns the new sample, or null when no session has begun.
     */
    fun append(timestampMs: Long, bpm: Int): HelperHeartRateSample? {
        // Zero and negative ids are refused as well.
        if (sessionId <= 0L) return null
        return HelperHeartRateSample(sessionId, nextSequence++, timestampMs, bpm).also(unwritten::add)
    }

    /**
     * Combines the disk and unwritten samples of the session. Example: on disk 0 and 1, unwritten
     * 2; from 1 gives 1 and 2.
     */
    fun samplesFrom(sessionId: Long, sequence: Int): List<HelperHeartRateSample> =
        (read(sessionId) + unwritten.filter { it.sessionId == sessionId }).filter { it.sequence >= sequence }

    fun flush() {
        if (unwritten.isEmpty()) return
        file(sessionId).appendText(unwritten.joinToString("") { "${it.sequence},${it.timestampMs},${it.bpm}\n" })
        unwritten.clear()
    }

    /**
     * A missing file gives an empty list; lines that do not parse are skipped.
     */
    private fun read(sessionId: Long): List<HelperHeartRateSample> = file(sessionId)
        .takeIf { it.exists() }
        ?.readLines()
        .orEmpty()
        .mapNotNull { line ->
            val fields = line.split(",")
            val sequence = fields.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val timestampMs = fields.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            val bpm = fields.getOrNull(2)?.toIntOrNull() ?: return@mapNotNull null
            HelperHeartRateSample(sessionId, sequence, timestampMs, bpm)
        }

    private fun file(sessionId: Long): File = File(directory, "$sessionId.csv")
}
