/*
 * One value per illustrated screen. Declaration order fixes each ordinal.
 */
package pe.ixdetec.core.ui.illustration

/**
 * Los cuadros que acompañan a cada pantalla.
 */
enum class Scene {
    WELCOME,
    CITY,
    ROAD,
    PARCEL,
    SEND,
    SCHEDULE,
    PROFILE,
    RECEIPT,
    CHAT,
    EARNINGS,
}
