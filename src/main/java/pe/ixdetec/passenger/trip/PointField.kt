package pe.ixdetec.passenger.trip

/** Campo del borrador de viaje al que se asigna un lugar. */
internal enum class PointField { ORIGIN, DESTINATION, STOP }
