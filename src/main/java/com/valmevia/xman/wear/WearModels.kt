package com.valmevia.xman.wear

import kotlin.math.roundToInt

/**
 * Each sport maps to a distinct code from 1 to 8.
 */
fun SportType.toWearWireCode(): Int = when (this) {
    SportType.CYCLE -> 1
    SportType.BIKE -> 2
    SportType.QUAD -> 3
    SportType.SURF -> 4
    SportType.BOAT -> 5
    SportType.ROW -> 6
    SportType.EXTRAS -> 7
    SportType.CAR -> 8
}

/**
 * Returns null for any code that no sport maps to, such as 0 or 9.
 */
fun sportTypeFromWearWireCode(code: Int): SportType? = SportType.entries
    .firstOrNull { sportType -> sportType.toWearWireCode() == code }

fun SportType.defaultWearProfile(): WearActivityProfile = when (this) {
    SportType.CYCLE -> WearActivityProfile.CYCLE_XC
    SportType.BIKE -> WearActivityProfile.BIKE_ENDURO
    SportType.QUAD -> WearActivityProfile.QUAD_ENDURO
    SportType.SURF -> WearActivityProfile.SURF_WIND
    SportType.BOAT -> WearActivityProfile.BOAT_SAILBOAT
    SportType.ROW -> WearActivityProfile.ROW_KAYAK
    SportType.EXTRAS -> WearActivityProfile.OTHER
    SportType.CAR -> WearActivityProfile.CAR_ROAD
}

data class HeartRateZone(val id: String, val minBpm: Int, val maxBpm: Int)

/**
 * Builds Z0 up to half of max, then Z1 to Z5 from 50 to 100 percent, with neighbouring zones
 * sharing a boundary value. For max 190 and resting 60: Z0 60 to 95, Z1 95 to 114, Z2 114 to 133,
 * Z3 133 to 152, Z4 152 to 171, Z5 171 to 190.
 */
fun heartRateZones(
    maxHeartRate: Int,
    restingHeartRate: Int? = null,
): List<HeartRateZone> {
    if (maxHeartRate <= 0) return emptyList()
    val start = listOf(0.50, 0.60, 0.70, 0.80, 0.90)
    val end = listOf(0.60, 0.70, 0.80, 0.90, 1.00)
    /**
     * A resting rate is only used as the Z0 floor when it is positive and below the Z0 top;
     * otherwise the floor is 0.
     */
    val zoneZeroFloor = restingHeartRate
        ?.takeIf { bpm -> bpm in 1 until Math.rint(maxHeartRate * 0.50).toInt() }
        ?: 0
    val zones = mutableListOf(
        HeartRateZone(
            id = "Z0",
            minBpm = zoneZeroFloor,
            maxBpm = Math.rint(maxHeartRate * 0.50).toInt(),
        ),
    )
    zones += start.indices.map { index ->
        HeartRateZone("Z${index + 1}", Math.rint(maxHeartRate * start[index]).toInt(), Math.rint(maxHeartRate * end[index]).toInt())
    }
    return zones
}

/**
 * Per minute, burns MET times 3.5 times mass over 200 kcal, with MET taken by zone index and 11
 * for any index past the table. For 75 kg, 10 minutes in zone index 3 gives 7 times 3.5 times 75
 * over 200, about 9.19 per minute, so about 92.
 */
fun estimateWearCalories(
    weightKg: Double?,
    zoneDurationsMs: LongArray,
    fallbackDurationMs: Long = 0,
): Int {
    val mass = (weightKg ?: 75.0).coerceIn(35.0, 250.0)
    val met = doubleArrayOf(1.5, 3.0, 5.0, 7.0, 9.0, 11.0)
    val knownDurationMs = zoneDurationsMs.sum().coerceAtLeast(0)
    val durationCalories = zoneDurationsMs.indices.sumOf { zone ->
        val zoneMet = met.getOrElse(zone) { met.last() }
        zoneMet * 3.5 * mass / 200.0 * (zoneDurationsMs[zone].coerceAtLeast(0) / 60_000.0)
    }
    // Time in the fallback duration not covered by zones counts at MET 7; 20 minutes total with 10
    // known adds about 92 more, giving 184.
    val uncoveredDurationMs = (fallbackDurationMs - knownDurationMs).coerceAtLeast(0)
    val uncoveredCalories = 7.0 * 3.5 * mass / 200.0 * (uncoveredDurationMs / 60_000.0)
    return (durationCalories + uncoveredCalories).roundToInt().coerceAtLeast(0)
}
