/*
 * Holds the intercity departures screen's state; getters recompute the origin city, destination
 * names and filtered departures on every read.
 */
package pe.ixdetec.passenger.ui.intercity

import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.SharedDeparture

data class DeparturesState(
    val cities: List<City> = emptyList(),
    val originCityId: Long? = null,
    val destinationName: String? = null, // null = todas las cartas
    val departures: List<SharedDeparture>? = null,
    val joining: Boolean = false,
    val joinedRideId: Long? = null,
    val error: String? = null,
) {
    /**
     * Null when originCityId is null or matches no city.
     */
    val originCity: City? get() = cities.firstOrNull { it.id == originCityId }

    /** Los destinos de las salidas, sin repetir y en orden. */
    val destinations: List<String>
        get() = departures.orEmpty()
            .mapNotNull { it.destinationCityName }
            .distinct()
            .sorted()

    val visible: List<SharedDeparture>
        get() = departures.orEmpty().filter {
            // A null filter shows every departure; otherwise only exact name matches remain, so
            // departures with no destination drop out.
            destinationName == null || it.destinationCityName == destinationName
        }
}
