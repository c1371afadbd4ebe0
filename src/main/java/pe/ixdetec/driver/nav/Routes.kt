/*
 * Navigation route strings; RIDE and CHAT carry an {id} path argument.
 */
package pe.ixdetec.driver.nav

internal object Routes {
    const val REGISTER = "register"
    const val HOME = "home"
    const val RIDE = "ride/{id}"
    const val INTERCITY = "intercity"
    const val CHAT = "chat/{id}"
    const val EARNINGS = "earnings"
    const val ACCOUNT = "account"
}
