/*
 * Lists what the Application gives push code: the API, the session store and the app identifier
 * that is registered.
 */
package pe.ixdetec.core.push

import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.session.SessionStore

/**
 * Lo que el push necesita de la Application: la API (para registrar el
 * token), la sesión y el `app` que se registra.
 */
interface PushHost {
    val pushApi: RumboApi
    val pushSession: SessionStore
    val pushApp: String
}
