/*
 * Application entry point that builds the container and hands its pieces to push and driver code
 * through the PushHost and DriverHost interfaces.
 */
package pe.ixdetec.passenger

import android.app.Application
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.push.Push
import pe.ixdetec.core.push.PushHost
import pe.ixdetec.driver.DriverContainer
import pe.ixdetec.driver.DriverHost

class PassengerApp : Application(), PushHost, DriverHost {

    lateinit var container: AppContainer
        private set

    // PushHost: datos que usa el receptor de push.
    override val pushApi: RumboApi get() = container.api
    override val pushSession: SessionStore get() = container.session
    override val pushApp = "both"

    // DriverHost: entrada al contenedor del conductor.
    override val driverContainer: DriverContainer get() = container.driver

    override fun onCreate() {
        super.onCreate()
        // The host getters read container on every access, so they fail if used before this
        // assignment.
        container = AppContainer(this)
        Push.createChannels(this)
    }
}
