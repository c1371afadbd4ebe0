package pe.ixdetec.passenger.ui.home

import com.google.android.gms.maps.model.LatLng
import pe.ixdetec.core.data.model.NearbyCar
import pe.ixdetec.core.data.model.SavedAddress
import pe.ixdetec.core.data.model.UserDto

/** Estado de la pantalla de inicio: ubicación, direcciones, usuario, carros cercanos y redirección. */
data class HomeState(
    val myLocation: LatLng? = null,
    val locating: Boolean = false,
    val locationError: String? = null,
    val addresses: List<SavedAddress> = emptyList(),
    val user: UserDto? = null,
    val cars: List<NearbyCar> = emptyList(),
    val redirect: Redirect? = null,
    val error: String? = null,
)
