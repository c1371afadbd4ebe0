/*
 * Builds the HTTP stack for one base URL: an OkHttp client that adds the session's Bearer token and
 * asks for JSON, and a Retrofit RumboApi on top of it that reads and writes snake_case JSON. Every
 * 401 on a request that carried a token is reported on sessionExpired.
 */
package pe.ixdetec.core.data.api

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import pe.ixdetec.core.data.session.SessionStore
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Cliente HTTP de la app: OkHttp con token de sesión + Retrofit [RumboApi]. */
class ApiClient(
    val baseUrl: String,
    private val session: SessionStore,
    private val debug: Boolean,
) {
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emite cuando el servidor rechaza el token (HTTP 401). */
    val sessionExpired: SharedFlow<Unit> = _sessionExpired

    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = session.currentToken()
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            if (debug) Log.d(TAG, "--> ${request.method} ${request.url}")
            val response = chain.proceed(request)
            if (debug) Log.d(TAG, "<-- ${response.code} ${request.method} ${request.url}")
            // Sin token, un 401 no es una sesión vencida (p. ej. credenciales incorrectas).
            if (response.code == 401 && token != null) _sessionExpired.tryEmit(Unit)
            response
        }
        .build()

    val api: RumboApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(RumboApi::class.java)

    companion object {
        private const val TAG = "ApiClient"

        /** Formato del cable: snake_case, claves desconocidas ignoradas, sin nulls explícitos. */
        @OptIn(ExperimentalSerializationApi::class)
        val json: Json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
            namingStrategy = JsonNamingStrategy.SnakeCase
        }
    }
}
