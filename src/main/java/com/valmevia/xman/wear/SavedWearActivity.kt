/*
 * Describes one recorded watch activity; route, heart rates and zone durations are JSON arrays,
 * and phoneSessionId, helperRecovery and zoneDurationsMs may be omitted.
 */
package com.valmevia.xman.wear

import org.json.JSONArray

data class SavedWearActivity(
    val id: String,
    val profile: WearActivityProfile,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val durationMs: Long,
    val distanceMeters: Double,
    val steps: Int,
    val calories: Int,
    val route: JSONArray,
    val heartRates: JSONArray,
    val phoneSessionId: Long? = null,
    val helperRecovery: Boolean = false,
    val zoneDurationsMs: JSONArray = JSONArray(),
    val confirmed: Boolean,
    val synced: Boolean,
)
