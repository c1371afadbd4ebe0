package pe.ixdetec.passenger.ui.intercity

/** Estado visual de cada asiento en el mapa del salón. */
private enum class SeatState { FREE, CHOSEN, TAKEN, MINE, DRIVER }
