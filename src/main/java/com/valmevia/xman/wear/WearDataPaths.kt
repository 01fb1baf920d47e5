/*
 * Holds the path strings under which settings, helper pings, acks, telemetry and completed
 * activities are exchanged with the watch; the two prefixes end with a slash so a suffix can
 * follow.
 */
package com.valmevia.xman.wear

object WearDataPaths {
    const val SETTINGS = "/xman/settings"
    const val PHONE_ACTIVITY = "/xman/helper/phone-activity"
    const val HELPER_PING = "/xman/helper/ping"
    const val HELPER_ACK = "/xman/helper/ack"
    const val TELEMETRY = "/xman/helper/telemetry"
    const val COMPLETED_ACTIVITY_PREFIX = "/xman/activity/"
    const val ACTIVITY_ACK_PREFIX = "/xman/activity-ack/"
    const val PHONE_ACTIVITY_MESSAGE = "/xman/helper/phone-activity-message"
    const val TELEMETRY_MESSAGE = "/xman/helper/telemetry-message"
}
