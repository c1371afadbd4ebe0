/*
 * Holds the driver registration fields and checks them in a fixed order. It returns only the first
 * failing rule's message, so the screen shows one problem at a time.
 */
package pe.ixdetec.driver.ui.register

import java.time.LocalDate

data class RegisterForm(
    val cityId: Long? = null,
    val categoryId: Long? = null,
    val dni: String = "",
    val license: String = "",
    val licenseExpiry: LocalDate? = null,
    val plate: String = "",
    val brand: String = "",
    val model: String = "",
    val year: String = "",
    val color: String = "",
) {
    /** Devuelve el primer error del formulario, o null si es válido. */
    fun error(): String? = when {
        cityId == null -> "Necesitamos tu ubicación para saber en qué ciudad trabajas."
        categoryId == null -> "Elige el tipo de vehículo."
        !Regex("^\\d{8}$").matches(dni) -> "El DNI debe tener 8 dígitos."
        !Regex("^[A-Za-z]\\d{8}$").matches(license) -> "La licencia: una letra y 8 dígitos (ej. Q12345678)."
        // isAfter is strict, so a license that expires today is rejected.
        licenseExpiry == null || !licenseExpiry.isAfter(LocalDate.now()) -> "La licencia debe estar vigente."
        !Regex("^([A-Za-z0-9]{3}-?\\d{3}|\\d{4}-?[A-Za-z0-9]{2})$").matches(plate) ->
            "Placa no válida (auto: ABC-123; moto: 1234-5A)."
        brand.isBlank() || model.isBlank() || color.isBlank() -> "Completa marca, modelo y color."
        // A year that is not a number makes let return null, and null != false is true, so it
        // fails; if the current year is Y, only Y-25 through Y+1 pass.
        year.toIntOrNull()?.let { it > LocalDate.now().year + 1 || it < LocalDate.now().year - 25 } != false ->
            "Año del vehículo no válido (máximo 25 años de antigüedad)."
        else -> null
    }
}
