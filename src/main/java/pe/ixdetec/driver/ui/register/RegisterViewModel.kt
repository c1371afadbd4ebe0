package pe.ixdetec.driver.ui.register

/** Documentos obligatorios: tipo y etiqueta. */
val REQUIRED_DOCUMENTS = listOf(
    "selfie" to "Foto de rostro",
    "dni_front" to "DNI (anverso)",
    "dni_back" to "DNI (reverso)",
    "license" to "Licencia de conducir",
    "soat" to "SOAT vigente",
    "vehicle_card" to "Tarjeta de propiedad",
)
