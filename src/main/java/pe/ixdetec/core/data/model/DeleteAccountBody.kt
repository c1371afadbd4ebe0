package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Cuerpo de la petición de borrado de cuenta. `confirm` es obligatorio;
 *  `password` e `idToken` son opcionales y solo se envían si no son nulos. */
@Serializable
data class DeleteAccountBody(
    val confirm: String,
    val password: String? = null,
    val idToken: String? = null,
)
