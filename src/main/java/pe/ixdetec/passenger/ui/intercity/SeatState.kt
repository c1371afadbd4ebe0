package pe.ixdetec.passenger.ui.intercity

/** Estado visual de cada asiento en el mapa del salón. */
internal enum class SeatState { FREE, CHOSEN, TAKEN, MINE, DRIVER }
