/*
 * Wraps a RideDto as a no-argument callback that passes its id to onOpenSummary.
 */
package pe.ixdetec.passenger.ui.parcels

import pe.ixdetec.core.data.model.RideDto

internal class RideSummaryAction(
    private val onOpenSummary: (Long) -> Unit,
    private val ride: RideDto,
) : () -> Unit {
    override fun invoke() = onOpenSummary(ride.id)
}
