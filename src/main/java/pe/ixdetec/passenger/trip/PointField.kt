package pe.ixdetec.passenger.trip

/** Campo del borrador de viaje al que se asigna un lugar. */
enum class PointField { ORIGIN, DESTINATION, STOP }
