/*
 * Contract the application implements so screens can reach its DriverContainer.
 */
package pe.ixdetec.driver

/**
 * Implemented by the application so any screen of the driver experience can pull the
 * container out of it.
 */
interface DriverHost {
    val driverContainer: DriverContainer
}
