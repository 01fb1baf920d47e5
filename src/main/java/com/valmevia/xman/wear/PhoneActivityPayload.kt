package com.valmevia.xman.wear

import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val PHONE_ACTIVITY_PROTOCOL_VERSION = 1

private const val FLAG_ACTIVE = 0x01

private const val FLAG_PAUSED = 0x02

private const val FLAG_FINALIZE = 0x04

/**
 * Legacy layout is distance float, speed float, duration long, flags byte: 17 bytes, no version,
 * session or sequence.
 */
private const val LEGACY_ACTIVITY_PAYLOAD_SIZE = 4 + 4 + 8 + 1

/**
 * Versioned layout is version, flags, session id, distance, speed, duration, a skipped int,
 * sequence: 34 bytes, plus an optional sport byte.
 */
private const val BASE_ACTIVITY_PAYLOAD_SIZE =
    1 + 1 + 8 + 4 + 4 + 8 + 4 + 4

internal fun decodePhoneActivityPayload(value: ByteArray): PhoneActivityMetrics? {
    if (value.size < LEGACY_ACTIVITY_PAYLOAD_SIZE) {
        return null
    }

    val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
    // A payload of 34 or more bytes whose first byte is not 1 is read as legacy, so only its first
    // 17 bytes are used.
    val versioned = value.size >= BASE_ACTIVITY_PAYLOAD_SIZE &&
        buffer.get(0) == PHONE_ACTIVITY_PROTOCOL_VERSION.toByte()
    if (versioned) {
        buffer.get()
    }
    var flags: Int = if (versioned) buffer.get().toInt() else 0
    val sessionId = if (versioned) buffer.getLong() else -1L
    // Non-finite distance becomes 0.0, and negative distance is clamped to 0.0 below.
    val distance = buffer.getFloat().toDouble().takeIf { it.isFinite() }
    // Speed stays null rather than zero when non-finite or negative, so callers can tell "unknown"
    // from "stopped".
    val speed = buffer.getFloat().toDouble().takeIf { it.isFinite() && it >= 0.0 }
    val duration = buffer.getLong().coerceAtLeast(0L)
    // In the legacy layout flags follow duration, so they can only be read at this point.
    if (!versioned) {
        flags = buffer.get().toInt()
    }
    if (versioned) {
        buffer.getInt() // skipped 4-byte field
    }
    val requestedSequence = if (versioned) buffer.getInt() else -1
    // The sport byte is read unsigned, 0 to 255; a versioned payload of exactly 34 bytes yields a
    // null sport type.
    val sportType = if (versioned && buffer.hasRemaining()) {
        sportTypeFromWearWireCode(buffer.get().toInt() and 0xff)
    } else {
        null
    }
    // Legacy payloads report session id and requested sequence as -1.
    return PhoneActivityMetrics(
        distanceMeters = distance?.coerceAtLeast(0.0) ?: 0.0,
        speedMps = speed,
        durationMs = duration,
        active = flags and FLAG_ACTIVE != 0,
        paused = flags and FLAG_PAUSED != 0,
        sessionId = sessionId,
        sportType = sportType,
        requestedSequence = requestedSequence,
        finalizeHeartRate = flags and FLAG_FINALIZE != 0,
    )
}

/**
 * A packet without a fresh timestamp is never accepted. While the watch records a phone session, a
 * packet of another session is accepted only when it is active, so a new phone session takes over;
 * a session the watch has already finalized is neither restarted nor finalized again by late
 * packets.
 */
internal fun shouldAcceptPhoneActivityPacket(
    sessionId: Long,
    active: Boolean,
    hasFreshTimestamp: Boolean,
    activeHelperSessionId: Long,
    helperActivitySeen: Boolean,
): Boolean = when {
    !hasFreshTimestamp -> false
    helperActivitySeen -> sessionId == activeHelperSessionId || active
    else -> activeHelperSessionId <= 0L || sessionId != activeHelperSessionId
}
