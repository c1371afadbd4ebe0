package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Reglas del flujo de recarga: mínimo, máximo, montos sugeridos, métodos y los
 * datos de pago.
 *
 * @property payPhone número (Yape/Plin) al que se realiza el pago.
 * @property payName nombre del titular asociado al número.
 */
@Serializable
data class RechargeRules(
    val min: Double = 5.0,
    val max: Double = 500.0,
    val suggested: List<Double> = listOf(10.0, 20.0, 35.0),
    val methods: List<String> = listOf("yape", "plin"),
    val payPhone: String = "",
    val payName: String = "",
)
