/*
 * Renders the body of a ride request card as a composable lambda object. It stacks a status pill,
 * an optional parcel line, the route, and then one fare line built from optional suffixes.
 */
package pe.ixdetec.passenger.ui.parcels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.StatusPill
import pe.ixdetec.core.util.departureLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.ParcelLine

internal class RequestCardContent(
    private val r: RideRequestDto,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusPill(r.status, r.statusLabel)
            r.parcel?.let { ParcelLine(it) }
            RouteSummary(r.origin.address, r.destination.address)
            // A null scheduledAt gives an empty suffix, so the fare line has no departure part.
            val sale = r.scheduledAt?.let { " · sale ${departureLabel(it)}" }.orEmpty()
            // Null, zero or negative pendingOffers add nothing, while 3 appends " · 3 ofertas".
            val offers = r.pendingOffers?.takeIf { it > 0 }?.let { " · $it ofertas" }.orEmpty()
            // The fare comes first, then the departure suffix, then the offers suffix, and each
            // suffix appears only when present.
            Text(
                "${soles(r.offeredFare)}$sale$offers",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
