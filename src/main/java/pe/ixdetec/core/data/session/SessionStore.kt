/*
 * Keeps a session token and an active mode string in a preferences DataStore, and mirrors the
 * token in a volatile field so it can be read without suspending. Until load runs, currentToken
 * returns null even when a token is stored on disk. save and clear update the field before they
 * write to disk.
 */
package pe.ixdetec.core.data.session

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Session store persistido en DataStore. Guarda el token y el modo activo
 * ["passenger" / "driver" / ...], que sobrevive a reinicios del proceso.
 */
class SessionStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("token")
    private val modeKey = stringPreferencesKey("mode")

    // Cache en memoria del token para que [currentToken] no tenga que leer
    // el DataStore. Se inicializa a partir del DataStore en [load], y se
    // sincroniza al guardar o borrar el token.
    @Volatile private var token: String? = null

    /**
     * Carga la sesion persistida. Devuelve el token almacenado (o null) y
     * deja la cache en memoria lista para [currentToken].
     */
    suspend fun load(): String? {
        // first() takes one snapshot of the preferences and stops collecting, so later changes are
        // not observed.
        val prefs = context.sessionDataStore.data.first()
        token = prefs[tokenKey]
        return token
    }

    /** Snapshot no-bloqueante del token actual. */
    fun currentToken(): String? = token

    /** Persiste un nuevo token. */
    suspend fun save(newToken: String) {
        // The cache is set before the edit, so currentToken returns the new value even if the
        // write later throws.
        token = newToken
        context.sessionDataStore.edit { it[tokenKey] = newToken }
    }

    /** Lee el modo activo (passenger/driver). Por defecto `passenger`. */
    suspend fun loadMode(): String {
        val prefs = context.sessionDataStore.data.first()
        // Returns passenger when the key is absent, as on a fresh install or after clear.
        return prefs[modeKey] ?: MODE_PASSENGER
    }

    /** El modo activo es el de administrador. */
    suspend fun isAdmin(): Boolean = loadMode() == MODE_ADMIN

    /** Persiste el modo activo. No toca el token. */
    suspend fun saveMode(mode: String) {
        // The value is not checked against the constants below, so any string is stored.
        context.sessionDataStore.edit { it[modeKey] = mode }
    }

    /**
     * Borra token y modo. Sin modo guardado, [loadMode] vuelve a devolver
     * `passenger`.
     */
    suspend fun clear() {
        // The cache is cleared first, so currentToken returns null at once.
        token = null
        context.sessionDataStore.edit {
            it.remove(tokenKey)
            it.remove(modeKey)
        }
    }

    companion object {
        const val MODE_PASSENGER: String = "passenger"
        const val MODE_DRIVER: String = "driver"
        const val MODE_ADMIN: String = "admin"
    }
}
