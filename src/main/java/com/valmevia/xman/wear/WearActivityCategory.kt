/*
 * Groups profiles into categories, each with a display label and its own distinct SportType.
 */
package com.valmevia.xman.wear

enum class WearActivityCategory(
    val label: String,
    val sportType: SportType,
) {
    CYCLE("Cycling", SportType.CYCLE),
    BIKE("Bike", SportType.BIKE),
    QUAD("Quad", SportType.QUAD),
    CAR("Car", SportType.CAR),
    SURF("Surf", SportType.SURF),
    BOAT("Boat", SportType.BOAT),
    ROW("Row", SportType.ROW),
    EXTRAS("Extras", SportType.EXTRAS),
}
