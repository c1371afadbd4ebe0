/*
 * Status filter options for history; ALL sends null to the API.
 */
package pe.ixdetec.passenger.ui.history

enum class StatusFilter(val label: String, val api: String?) {
    ALL("Todos", null),
    COMPLETED("Completados", "completed"),
    CANCELLED("Cancelados", "cancelled"),
}
