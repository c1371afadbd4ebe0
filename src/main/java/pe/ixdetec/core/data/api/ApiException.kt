package pe.ixdetec.core.data.api

/**
 * Fallo de una llamada a la API. [message] se muestra tal cual al usuario; [code] es el código de
 * máquina que envía el servidor (p. ej. "wallet_low_balance"), o null.
 */
class ApiException(
    message: String,
    val code: String? = null,
) : Exception(message)
