/*
 * Defines the selectable watch activity profiles, each tying a category, a short label, a
 * SportType and a longer state label. Each profile's sportType equals its category's sportType, so
 * a change to one needs the same change to the other. Short labels repeat across categories, so
 * among the labels only stateLabel is unique.
 */
package com.valmevia.xman.wear

enum class WearActivityProfile(
    val category: WearActivityCategory,
    val label: String,
    val sportType: SportType,
    val stateLabel: String,
) {
    /**
     * stateLabel is written out by hand rather than built from label and category, so renaming a
     * label leaves stateLabel unchanged.
     */
    CYCLE_ELECTRIC(WearActivityCategory.CYCLE, "Electric", SportType.CYCLE, "Wear Electric Cycle"),
    CYCLE_DOWNHILL(WearActivityCategory.CYCLE, "Downhill", SportType.CYCLE, "Wear Downhill Cycle"),
    CYCLE_XC(WearActivityCategory.CYCLE, "XC", SportType.CYCLE, "Wear XC Cycle"),
    CYCLE_ROAD(WearActivityCategory.CYCLE, "Road", SportType.CYCLE, "Wear Road Cycle"),
    /**
     * The labels MX, Road and Enduro recur under QUAD, and Road also under CYCLE and CAR.
     */
    BIKE_MX(WearActivityCategory.BIKE, "MX", SportType.BIKE, "Wear MX Bike"),
    BIKE_ROAD(WearActivityCategory.BIKE, "Road", SportType.BIKE, "Wear Road Bike"),
    BIKE_ENDURO(WearActivityCategory.BIKE, "Enduro", SportType.BIKE, "Wear Enduro Bike"),
    QUAD_MX(WearActivityCategory.QUAD, "MX", SportType.QUAD, "Wear MX Quad"),
    QUAD_ROAD(WearActivityCategory.QUAD, "Road", SportType.QUAD, "Wear Road Quad"),
    QUAD_ENDURO(WearActivityCategory.QUAD, "Enduro", SportType.QUAD, "Wear Enduro Quad"),
    CAR_ROAD(WearActivityCategory.CAR, "Road", SportType.CAR, "Wear Road Car"),
    CAR_TRACK(WearActivityCategory.CAR, "Track", SportType.CAR, "Wear Track Car"),
    CAR_RALLY(WearActivityCategory.CAR, "Rally", SportType.CAR, "Wear Rally Car"),
    /**
     * Surf, boat and row state labels drop the category word, unlike the cycle, bike, quad and car
     * entries.
     */
    SURF_WIND(WearActivityCategory.SURF, "Wind", SportType.SURF, "Wear Windsurf"),
    SURF_FOIL(WearActivityCategory.SURF, "Foil", SportType.SURF, "Wear Foil"),
    SURF_WING(WearActivityCategory.SURF, "Wing", SportType.SURF, "Wear Wing"),
    SURF_KITE(WearActivityCategory.SURF, "Kite", SportType.SURF, "Wear Kitesurf"),
    BOAT_JET_SKI(WearActivityCategory.BOAT, "Jet ski", SportType.BOAT, "Wear Jet ski"),
    BOAT_SAILBOAT(WearActivityCategory.BOAT, "Sailboat", SportType.BOAT, "Wear Sailboat"),
    BOAT_POWERBOAT(WearActivityCategory.BOAT, "Powerboat", SportType.BOAT, "Wear Powerboat"),
    ROW_KAYAK(WearActivityCategory.ROW, "Kayak", SportType.ROW, "Wear Kayak"),
    ROW_SUP(WearActivityCategory.ROW, "SUP", SportType.ROW, "Wear SUP"),
    ROW_CANOE(WearActivityCategory.ROW, "Canoe", SportType.ROW, "Wear Canoe"),
    /**
     * OTHER is the only EXTRAS profile, so it is the only profile whose SportType does not use the
     * distance dashboard.
     */
    OTHER(WearActivityCategory.EXTRAS, "Other", SportType.EXTRAS, "Wear Other"),
}
