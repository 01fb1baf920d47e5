/*
 * Carries one phone activity packet as decoded by decodePhoneActivityPayload; legacy packets give
 * sessionId and requestedSequence -1.
 */
package com.valmevia.xman.wear

data class PhoneActivityMetrics(
    val distanceMeters: Double,
    val speedMps: Double?,
    val durationMs: Long,
    val active: Boolean,
    val paused: Boolean,
    val sessionId: Long,
    val sportType: SportType?,
    val requestedSequence: Int,
    val finalizeHeartRate: Boolean,
)
