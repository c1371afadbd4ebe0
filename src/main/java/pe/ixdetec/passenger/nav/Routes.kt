/*
 * Route patterns for the navigation graph. Braces mark path arguments, and "?shared=" marks a
 * query argument.
 */
package pe.ixdetec.passenger.nav

/** Constantes de ruta del grafo de navegación. */
internal object Routes {
    /**
     * AUTH and HOME match the literal strings passed to resetTo in sign-out and routeByMode, so a
     * rename must change those strings too.
     */
    const val AUTH = "auth"
    const val HOME = "home"
    const val RIDE = "ride/{id}"
    const val PROFILE = "profile"
    const val CHAT = "chat/{id}"
    const val INTERCITY = "intercity?shared={shared}"
    const val INTERCITY_HUB = "intercity-hub"
    const val RESERVATIONS = "reservations"
    const val PARCELS = "parcels"
    const val PARCEL_NEW = "parcels/new"
    const val HISTORY = "history"
    const val OFFERS = "offers/{id}"
    const val SEARCH = "search/{field}"
    const val CONFIRM = "confirm"
    const val SUMMARY = "summary/{id}"
    const val DEPARTURES = "departures"
}
