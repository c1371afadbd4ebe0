/*
 * Holds the whole driver registration screen as one immutable value, starting with loading true
 * and empty city and category lists; since every field is a val, each change builds a new
 * instance, for example through copy.
 */
package pe.ixdetec.driver.ui.register

import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.DriverProfileDto
import pe.ixdetec.core.data.model.VehicleCategory

/**
 * Estado de la pantalla de registro del conductor. [locationProblem] guarda
 * por que no se pudo tomar la ubicacion actual mientras [locating] indica
 * una captura en curso.
 */
data class RegisterState(
    val loading: Boolean = true,
    val profile: DriverProfileDto? = null,
    val welcomeBonus: Double? = null,
    val cities: List<City> = emptyList(),
    val categories: List<VehicleCategory> = emptyList(),
    val form: RegisterForm = RegisterForm(),
    val editing: Boolean = false,
    val saving: Boolean = false,
    /** tipo de documento con subida en curso, o null. */
    val uploadingType: String? = null,
    val error: String? = null,
    val info: String? = null,
    val locating: Boolean = false,
    val locationProblem: String? = null,
) {
    /**
     * Recomputed on every read, so it is null whenever form.cityId matches no loaded city,
     * including before the cities arrive.
     */
    val city get() = cities.firstOrNull { it.id == form.cityId }
}
