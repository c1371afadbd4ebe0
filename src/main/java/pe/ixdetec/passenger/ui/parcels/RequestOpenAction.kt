/*
 * Wraps a RideRequestDto as a no-argument callback that passes its id to onOpenRequest.
 */
package pe.ixdetec.passenger.ui.parcels

import pe.ixdetec.core.data.model.RideRequestDto

internal class RequestOpenAction(
    private val onOpenRequest: (Long) -> Unit,
    private val r: RideRequestDto,
) : () -> Unit {
    override fun invoke() = onOpenRequest(r.id)
}
