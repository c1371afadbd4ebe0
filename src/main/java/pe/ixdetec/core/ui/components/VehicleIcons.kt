package pe.ixdetec.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ElectricRickshaw
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.ui.graphics.vector.ImageVector

// Un icono por categoría del catálogo (código de categoría), tomado de la librería Material,
// para que se vea de un vistazo qué tipo de vehículo se ofrece.
fun vehicleIcon(categoryCode: String?): ImageVector = when (categoryCode) {
    "moto" -> Icons.Filled.TwoWheeler          // motocicleta
    "bajaj" -> Icons.Filled.ElectricRickshaw   // rickshaw eléctrico: el mototaxi
    "motokar" -> Icons.Filled.ElectricRickshaw // el mismo mototaxi
    "xl" -> Icons.Filled.AirportShuttle        // van de muchos asientos
    "cargo" -> Icons.Filled.LocalShipping      // transporte de encomiendas
    else -> Icons.Filled.DirectionsCar         // sedán o desconocido
}
