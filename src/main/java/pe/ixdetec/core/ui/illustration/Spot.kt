/*
 * Four standalone small drawings, separate from Scene and Service.
 */
package pe.ixdetec.core.ui.illustration

/**
 * Ilustraciones pequeñas sueltas.
 */
enum class Spot {
    CAR,
    BOX,
    CALENDAR,
    CHAT,
}
