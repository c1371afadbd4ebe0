/*
 * Wraps a RideDto as a no-argument callback that opens the ride by its id.
 */
package pe.ixdetec.passenger.ui.parcels

import pe.ixdetec.core.data.model.RideDto

internal class RideOpenAction(
    private val onOpenRide: (Long) -> Unit,
    private val ride: RideDto,
) : () -> Unit {
    override fun invoke() = onOpenRide(ride.id)
}
