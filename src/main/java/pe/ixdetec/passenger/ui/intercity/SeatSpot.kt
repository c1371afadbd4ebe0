package pe.ixdetec.passenger.ui.intercity

/** Posición de un asiento en el mapa del salón (código + x, y + w). */
private data class SeatSpot(val code: String, val x: Float, val y: Float, val w: Float)
