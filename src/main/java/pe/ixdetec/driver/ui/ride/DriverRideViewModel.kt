package pe.ixdetec.driver.ui.ride

/** Siguiente estado que el conductor puede ejecutar (viaje o encomienda) y la etiqueta de la accion, o null. */
fun nextStep(status: String, parcel: Boolean = false): Pair<String, String>? = when (status) {
    "driver_assigned" -> "driver_en_route" to if (parcel) "Voy a recoger la encomienda" else "Voy en camino"
    "driver_en_route" -> "driver_arrived" to "Llegué al punto de recogida"
    "driver_arrived" -> "in_progress" to if (parcel) "Ya tengo la encomienda" else "Iniciar viaje"
    "in_progress" -> "completed" to if (parcel) "Entregar encomienda" else "Finalizar viaje"
    else -> null
}
