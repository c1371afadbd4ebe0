/*
 * Names the two places a passenger can be sent, each with its id.
 */
package pe.ixdetec.passenger.ui.home

/** Hacia dónde llevar al pasajero. */
sealed interface Redirect {
    /** Hay pedido: a sus ofertas. */
    data class Offers(val requestId: Long) : Redirect
    data class Ride(val rideId: Long) : Redirect
}
