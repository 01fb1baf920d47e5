/*
 * Lists sport kinds; every one except EXTRAS uses the distance dashboard.
 */
package com.valmevia.xman.wear

enum class SportType {
    CYCLE,
    BIKE,
    QUAD,
    CAR,
    SURF,
    BOAT,
    ROW,
    EXTRAS;

    val usesDistanceDashboard: Boolean get() = this != EXTRAS
}
