/*
 * Ride type filter options for history, each with a label; ALL sends null.
 */
package pe.ixdetec.passenger.ui.history

enum class TypeFilter(val label: String, val api: String?) {
    ALL("Todos", null),
    URBAN("Ciudad", "urban"),
    INTERCITY("Ciudad a ciudad", "intercity"),
    PARCEL("Envíos", "parcel"),
}
