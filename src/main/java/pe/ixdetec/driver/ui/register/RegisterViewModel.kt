/*
 * Drives the driver registration screen through one RegisterState flow that every action updates.
 * refresh runs on creation: it loads cities, vehicle categories and the driver profile, fills the
 * form from an existing profile, or starts editing and guesses the city by GPS when there is none.
 * Form edits, city detection, submission, document upload and logout all change that shared state.
 * A successful upload calls refresh again to reload the profile.
 */
package pe.ixdetec.driver.ui.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.DriverProfileDto
import pe.ixdetec.core.data.model.DriverRegisterBody
import pe.ixdetec.core.data.model.VehicleBody
import pe.ixdetec.core.push.Push
import pe.ixdetec.driver.DriverContainer

/** Documentos obligatorios: tipo y etiqueta. */
val REQUIRED_DOCUMENTS = listOf(
    "selfie" to "Foto de rostro",
    "dni_front" to "DNI (anverso)",
    "dni_back" to "DNI (reverso)",
    "license" to "Licencia de conducir",
    "soat" to "SOAT vigente",
    "vehicle_card" to "Tarjeta de propiedad",
)

class RegisterViewModel(private val c: DriverContainer) : ViewModel() {
    private val _state = MutableStateFlow(RegisterState())
    val state: StateFlow<RegisterState> = _state

    init { refresh() }

    fun refresh() = viewModelScope.launch {
        _state.update { it.copy(loading = true, error = null) }
        // Cities and categories load one after the other. A failed lookup becomes an empty list,
        // so it leaves a picker empty without blocking the profile; only a profile failure sets
        // error.
        val cities = apiCall { c.api.cities() }.getOrNull() ?: emptyList()
        val categories = apiCall { c.api.vehicleCategories() }.getOrNull() ?: emptyList()
        apiCall { c.api.driverProfile() }
            .onSuccess { env ->
                val p = env.profile
                // With a profile, the form is rebuilt from it; without one, whatever the user
                // already typed is kept and editing turns on.
                _state.update { it.copy(
                    loading = false, profile = p, welcomeBonus = env.welcomeBonus,
                    cities = cities, categories = categories,
                    form = p?.let(::formFrom) ?: it.form,
                    editing = p == null
                ) }
                // detectCity reads the city list from state, so it must run after the update above
                // has stored it.
                if (p == null) detectCity()
            }
            .onFailure { e -> _state.update { it.copy(loading = false, cities = cities, categories = categories, error = e.message) } }
    }

    /**
     * Missing text fields become empty strings, and an expiry date that fails to parse becomes
     * null instead of throwing.
     */
    private fun formFrom(p: DriverProfileDto) = RegisterForm(
        cityId = p.cityId,
        categoryId = p.vehicle?.category?.id,
        license = p.licenseNumber ?: "",
        licenseExpiry = p.licenseExpiresAt?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        plate = p.vehicle?.plate ?: "",
        brand = p.vehicle?.brand ?: "",
        model = p.vehicle?.model ?: "",
        year = p.vehicle?.year?.toString() ?: "",
        color = p.vehicle?.color ?: ""
    )

    /**
     * Every edit clears error, so an old validation message disappears once the user changes the
     * form.
     */
    fun edit(transform: RegisterForm.() -> RegisterForm) =
        _state.update { it.copy(form = it.form.transform(), error = null) }

    fun startEditing() = _state.update { it.copy(editing = true) }

    fun detectCity() {
        // Without permission only a message is set; locating is never raised and no coroutine
        // starts.
        if (!c.location.hasPermission()) {
            _state.update { it.copy(locationProblem = "Activa el permiso de ubicación para saber en qué ciudad trabajas.") }
            return
        }
        _state.update { it.copy(locating = true, locationProblem = null) }
        viewModelScope.launch {
            val fix = c.location.current()
            val cities = _state.value.cities
            if (fix == null) {
                _state.update { it.copy(locating = false, locationProblem = "No pudimos obtener tu ubicación. Revisa que el GPS esté encendido.") }
                return@launch
            }
            // A city counts only if the fix lies within its coverageKm, and the closest of those
            // wins. For example, a city 5 km away with 20 km coverage beats one 3 km away with 2
            // km coverage, because the second is filtered out. With no match, cityId stays
            // unchanged.
            val near = cities
                .map { it to km(it.lat, it.lng, fix.latLng.latitude, fix.latLng.longitude) }
                .filter { (city, km) -> km <= city.coverageKm }
                .minByOrNull { it.second }
                ?.first
            _state.update {
                if (near != null) it.copy(locating = false, form = it.form.copy(cityId = near.id))
                else it.copy(locating = false, locationProblem = "Aún no operamos en tu zona. Elige la ciudad donde trabajarás.")
            }
        }
    }

    // Equirectangular approximation of the distance in km (about 111 km per degree).
    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Longitude spread shrinks with the cosine of the mean latitude: one degree of longitude
        // at latitude 60 gives 0.5 × 111 = 55.5 km.
        val x = (lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0))
        val y = lat2 - lat1
        return Math.sqrt(x * x + y * y) * 111.0
    }

    fun submit() {
        val f = _state.value.form
        // A non-null message from error() stops the call here. The request below uses this
        // snapshot of the form, not later edits.
        f.error()?.let { msg -> _state.update { it.copy(error = msg) }; return }
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            apiCall {
                // License and plate are uppercased, while brand, model and color are trimmed. The
                // expiry date is sent as LocalDate's ISO text.
                c.api.registerDriver(
                    DriverRegisterBody(
                        cityId = f.cityId!!, dniNumber = f.dni,
                        licenseNumber = f.license.uppercase(), licenseExpiresAt = f.licenseExpiry.toString(),
                        vehicle = VehicleBody(
                            vehicleCategoryId = f.categoryId!!, plate = f.plate.uppercase(), brand = f.brand.trim(),
                            model = f.model.trim(), year = f.year.toInt(), color = f.color.trim()
                        )
                    )
                )
            }
                .onSuccess { p ->
                    _state.update { it.copy(profile = p, editing = false, saving = false, info = "Datos enviados. Ahora sube tus documentos.") }
                }
                .onFailure { e -> _state.update { it.copy(saving = false, error = e.message) } }
        }
    }

    /**
     * Push unregistration and the logout call both run before the session is cleared. The logout
     * result is ignored, so the session is cleared and onDone still runs after a failed call.
     */
    fun logout(onDone: () -> Unit) = viewModelScope.launch {
        Push.unregister(c.api)
        apiCall { c.api.logout() }
        c.session.clear()
        onDone()
    }

    fun upload(type: String, jpeg: ByteArray?) {
        if (jpeg == null) {
            _state.update { it.copy(error = "No pudimos leer la imagen. Intenta con otra foto.") }
            return
        }
        // uploadingType names the document in progress and is reset to null on both success and
        // failure.
        _state.update { it.copy(uploadingType = type, error = null) }
        viewModelScope.launch {
            // The type string serves as the file name here and again as a plain-text form part.
            val part = MultipartBody.Part.createFormData("file", "$type.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            apiCall { c.api.uploadDocument(type.toRequestBody("text/plain".toMediaType()), part) }
                .onSuccess { _state.update { it.copy(uploadingType = null, info = "Documento subido.") }; refresh() }
                .onFailure { e -> _state.update { it.copy(uploadingType = null, error = e.message) } }
        }
    }
}
