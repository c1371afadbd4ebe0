/*
 * Four fixed services; each ordinal follows declaration order.
 */
package pe.ixdetec.core.ui.illustration

/**
 * Servicio cuyo vehículo se ilustra.
 */
enum class Service {
    RIDE,
    INTERCITY,
    PARCEL,
    COURIER,
}
