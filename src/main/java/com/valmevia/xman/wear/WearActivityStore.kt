/*
 * Stores finished watch activities as one JSON file per activity id and tracks two flags on each,
 * confirmed and synced. Every read goes through list(), which parses all files, so find, pending
 * and update always work from what is on disk. Updates copy the current record with new flags and
 * write it back through save, which writes a temporary file and renames it over the target.
 */
package com.valmevia.xman.wear

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class WearActivityStore(context: Context) {
    /**
     * Created when the store is built, so save never has to check that the directory exists.
     */
    private val directory = File(context.filesDir, "standalone-activities").apply { mkdirs() }

    fun save(activity: SavedWearActivity) {
        val file = file(activity.id)
        // The leading dot and the tmp extension keep this file out of list(), which only reads
        // json files.
        val temporary = File(directory, ".${activity.id}.tmp")
        temporary.writeText(toJson(activity).toString())
        // Copy the contents over when the atomic rename is not possible.
        if (!temporary.renameTo(file)) {
            file.writeText(temporary.readText())
            temporary.delete()
        }
    }

    fun list(): List<SavedWearActivity> = directory
        .listFiles { candidate -> candidate.extension == "json" }
        .orEmpty()
        .mapNotNull { candidate -> runCatching { fromJson(JSONObject(candidate.readText())) }.getOrNull() }
        .sortedByDescending { activity -> activity.endedAtMs }

    fun pending(): List<SavedWearActivity> = list().filter { activity -> activity.confirmed && !activity.synced }

    fun find(id: String): SavedWearActivity? = list().find { activity -> activity.id == id }

    fun confirm(id: String): SavedWearActivity? = update(id) { activity -> activity.copy(confirmed = true) }

    /**
     * Syncing also sets confirmed, so a synced record is never left unconfirmed.
     */
    fun markSynced(id: String): SavedWearActivity? = update(id) { activity -> activity.copy(confirmed = true, synced = true) }

    fun recoverInterruptedConfirmation() {
        // Each confirm call lists the directory again, so this costs one full read per unconfirmed
        // record.
        list().filterNot { activity -> activity.confirmed }.forEach { activity -> confirm(activity.id) }
    }

    fun delete(id: String): Boolean = file(id).delete()

    private fun update(
        id: String,
        transform: (SavedWearActivity) -> SavedWearActivity,
    ): SavedWearActivity? {
        // Returns null without writing anything when no stored record has this id.
        val activity = list().find { candidate -> candidate.id == id } ?: return null
        return transform(activity).also(::save)
    }

    private fun file(id: String): File = File(directory, "$id.json")

    private fun toJson(activity: SavedWearActivity): JSONObject = JSONObject().apply {
        put("id", activity.id)
        put("profile", activity.profile.name)
        put("started_at", activity.startedAtMs)
        put("ended_at", activity.endedAtMs)
        put("duration_ms", activity.durationMs)
        put("distance_m", activity.distanceMeters)
        put("steps", activity.steps)
        put("calories", activity.calories)
        put("points", activity.route)
        put("heart_rates", activity.heartRates)
        put("phone_session_id", activity.phoneSessionId ?: JSONObject.NULL)
        put("helper_recovery", activity.helperRecovery)
        put("zone_durations_ms", activity.zoneDurationsMs)
        put("confirmed", activity.confirmed)
        put("synced", activity.synced)
    }

    /**
     * A missing phone session id is written as JSON null, and fromJson reads null, zero and
     * negative ids back as null.
     */
    private fun fromJson(json: JSONObject): SavedWearActivity = SavedWearActivity(
        id = json.getString("id"),
        profile = runCatching { WearActivityProfile.valueOf(json.getString("profile")) }
            .getOrDefault(WearActivityProfile.OTHER),
        startedAtMs = json.optLong("started_at"),
        endedAtMs = json.optLong("ended_at"),
        durationMs = json.optLong("duration_ms"),
        distanceMeters = json.optDouble("distance_m"),
        steps = json.optInt("steps"),
        calories = json.optInt("calories"),
        route = json.optJSONArray("points") ?: JSONArray(),
        heartRates = json.optJSONArray("heart_rates") ?: JSONArray(),
        phoneSessionId = json.optLong("phone_session_id").takeIf { json.isNull("phone_session_id").not() && it > 0 },
        helperRecovery = json.optBoolean("helper_recovery"),
        zoneDurationsMs = json.optJSONArray("zone_durations_ms") ?: JSONArray(),
        confirmed = json.optBoolean("confirmed"),
        synced = json.optBoolean("synced"),
    )
}
