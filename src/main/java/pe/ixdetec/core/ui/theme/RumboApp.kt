package pe.ixdetec.core.ui.theme

/** La app que está corriendo: pasajero o conductor. */
enum class RumboApp { PASSENGER, DRIVER }
