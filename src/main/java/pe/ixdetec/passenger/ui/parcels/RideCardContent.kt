/*
 * Renders the body of a ride card as a composable lambda. It shows a status pill and the driver
 * name with the vehicle plate. The parcel line and the delivery code card appear only when the
 * ride carries a parcel.
 */
package pe.ixdetec.passenger.ui.parcels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.ui.components.StatusPill
import pe.ixdetec.passenger.ui.common.DeliveryCodeCard
import pe.ixdetec.passenger.ui.common.ParcelLine

internal class RideCardContent(
    private val ride: RideDto,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusPill(ride.status, ride.statusLabel)
            ride.parcel?.let { ParcelLine(it) }
            Text(
                "${ride.driver.name} · ${ride.vehicle.plate}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // This comes last so the delivery code sits below the driver line, and it is skipped
            // for rides without a parcel.
            ride.parcel?.let { DeliveryCodeCard(it) }
        }
    }
}
